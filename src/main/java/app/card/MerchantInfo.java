/*
 * Holds one merchant row for the payment screen. The constructor copies the terminal id, business
 * number, name, address, phone and product number from its arguments, and clear sets every field
 * back to null.
 */
package app.card;

/**
 * The confirmed business from BIZ_LIST, as loadBusinessInfo reads it.
 */
public final class MerchantInfo {
    /** TerminalNumber, the terminal id the host assigned. */
    public String catId;
    /** BizNumber. */
    public String bizNo;
    public String businessName;
    public String businessAddress;
    public String businessPhone;
    /** PosNumber, the product number registered with the business. */
    public String productNo;
    /** Not kept in BIZ_LIST, so it stays empty. */
    public String fax;

    public MerchantInfo(String tid, String mid, String storeName, String bossName, String storeAddress, String phone,
                        String posSerialNum, String keyIndex, String destpk) {
        this.catId = tid;
        this.bizNo = mid;
        this.businessName = storeName;
        this.businessAddress = storeAddress;
        this.businessPhone = phone;
        this.productNo = posSerialNum;
    }

    /**
     * After this call every field is null rather than empty, so a caller comparing with
     * bizNo.equals(...) gets a NullPointerException instead of false.
     */
    public void clear() {
        catId = bizNo = businessName = businessAddress = businessPhone = productNo = fax = null;
    }
}
