/*
 * Splits a price into a net amount and a surcharge with BigDecimal. calculate fills rate,
 * baseAmount, netAmount and surchargeAmount from its arguments, and getTotal adds net and
 * surcharge; the string constructor sets the amounts directly, and clear nulls them.
 */
package transaction;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class SurchargeCalculator
{
	public BigDecimal rate;
	public BigDecimal baseAmount;
	public BigDecimal surchargeAmount;
	public BigDecimal netAmount;
	public int type;
	public int rateMode;
	public int roundingMode;

	public final void clear() 
	{
		this.baseAmount = null;
		this.rate = null;
		this.surchargeAmount = null;
		this.netAmount = null;
	}

	/**
	 * Throws NullPointerException after clear() or on an instance from the no-argument constructor
	 * before calculate runs.
	 */
	public final BigDecimal getTotal() 
	{
		return this.netAmount.add(this.surchargeAmount);
	}

	public SurchargeCalculator(String base, String net, String surcharge)
	{
		double baseValue = Double.parseDouble(base);
		double netValue = Double.parseDouble(net);
		double surchargeValue = Double.parseDouble(surcharge);

		// valueOf keeps the decimal value, where new BigDecimal(double) takes the binary one.
		this.baseAmount = BigDecimal.valueOf(baseValue);
		this.netAmount = BigDecimal.valueOf(netValue);
		this.surchargeAmount = BigDecimal.valueOf(surchargeValue);
	}

	public final void calculate(int type, int rateMode, double rate, double price)
	{
		this.type = type;
		this.rateMode = rateMode;
		// roundingMode is reset to 2 on every call, which selects the HALF_UP branches.
		this.roundingMode = 2;
		this.rate = BigDecimal.valueOf(rate);
		this.baseAmount = new BigDecimal(price);

		// Type 2 takes no surcharge: net equals the price and the surcharge is zero.
		if (this.type == 2)
		{
			this.netAmount = this.baseAmount;
			this.surchargeAmount = BigDecimal.ZERO;

			return;
		}

		// rate mode 1: the price already contains the surcharge
		if (this.rateMode == 1)
		{
			// The surcharge is extracted: price 11000 at rate 10 gives divisor 1.1, net 10000 at
			// the price's scale and surcharge 1000.
			BigDecimal divisor = BigDecimal.ONE.add((this.rate.divide(new BigDecimal(100))));

			if(this.roundingMode == 1)
			{
				this.netAmount = this.baseAmount.divide(divisor, RoundingMode.DOWN);
				this.surchargeAmount = this.baseAmount.subtract(this.netAmount);
			}

			else
			{
				this.netAmount = this.baseAmount.divide(divisor, RoundingMode.HALF_UP);
				this.surchargeAmount = this.baseAmount.subtract(this.netAmount);
			}
		}

		else
		{
			// Otherwise the surcharge is added on top and rounded to whole units: price 11000 at
			// rate 10 gives 1100, net stays 11000 and getTotal returns 12100.
			BigDecimal ratio = (this.rate.divide(new BigDecimal(100)));

			if(this.roundingMode == 1)
			{
				this.surchargeAmount = (this.baseAmount.multiply(ratio).setScale(0, RoundingMode.DOWN));
			}

			else
			{
				this.surchargeAmount = (this.baseAmount.multiply(ratio).setScale(0, RoundingMode.HALF_UP));
			}

			this.netAmount = this.baseAmount;
		}

	}

	public SurchargeCalculator()
	{
	}

}
