/*
 * Declares the two constants PAY and SET, with no fields or behaviour.
 */
package transaction;

public enum TransactionType
{
	PAY, SET;
	
	private TransactionType()
	{
	}
}
