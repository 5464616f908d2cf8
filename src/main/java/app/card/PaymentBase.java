package app.card;

import android.util.Base64;

import app.kiosk.handler.FieldFormatter;
import app.utils.ByteUtils;
import app.utils.HexTextUtils;
import format.NumberFormatter;
import transaction.SurchargeCalculator;

/**
 * 카드결제 Protocol
 */

public abstract class PaymentBase {

    public SurchargeCalculator amount;
    public CardResponse terminal;

    public String separator = " ";	//구분자

    //내부에서 사용하기 위한 오브젝트
    public String displayKey;
    public String parsedKey;
    public byte[] rawBytes;
    public int retryCount;		//재시도 횟수
    public String fullRecord;		//완성된 전문


    public String transactionType;
    public String approvalCode;
    public String responseCode;


    public String authorization;
    public String resultText;
    public String merchantRef;
    public String mode;
    public String transactionId;
    public String currencyCode;
    public String batchNumber;
    public String stan;
    public String acquirer;
    public String encodedData;
    public String statusLine;
    public String settleDate;
    public String statusCode;

    public String referenceNo;
    public String encodedDescriptor;
    public PaymentMessage session;



    public String prefixCode;
    public String typeCode;
    public String merchantCode;
    public String amountText;
    public String token10;
    public String totalText;
    public String refNumber;		//공백 / 원승인번호
    public String dateText;			//공백 / 원승인일자
    public String checkDigits;
    public String hash16;
    public String sequence;
    public String flag;
    public String idNumber;
    public String tag8;
    public String code4;
    public String data64;
    public String modeField;
    public String random40;
    public String random5;
    public String extraA;
    public String extraB;
    public String extraC;
    public String extraD;
    public String extraE;
    public String extraF;
    public String extraG;
    public String extraH;

    public String hostInfo;
    public String authCode;
    public String amountHash;
    public String randomDigits8;
    public String random4a;
    public String random4b;




    public void clear( ) {
        //가비지 컬렉터.
        if( session != null )	this.session.releaseFields();

        if( amount != null ) amount.clear();

        this.session = null;
        this.amount = null;
        this.referenceNo = null;
        this.extraH = null;
        this.random4b = null;
        this.random4a = null;
        this.randomDigits8 = null;
        this.amountHash = null;
        this.extraG = null;
        this.extraF = null;
        this.extraE = null;
        this.encodedDescriptor = null;
        this.extraD = null;
        this.extraC = null;
        this.extraB = null;
        this.extraA = null;
        this.random5 = null;
        this.random40 = null;
        this.modeField = null;
        this.data64 = null;
        this.code4 = null;
        this.tag8 = null;
        this.idNumber = null;
        this.flag = null;
        this.sequence = null;
        this.hash16 = null;
        this.checkDigits = null;
        this.dateText = null;
        this.refNumber = null;
        this.totalText = null;
        this.amountText = null;
        this.token10 = null;
        this.merchantCode  = null;
        this.prefixCode = null;
        this.typeCode = null;
        this.authCode = null;
        this.hostInfo = null;
        this.encodedData = null;
        this.resultText = null;
        this.authorization= null;
        this.merchantRef = null;
        this.stan = null;
        this.mode = null;
        this.batchNumber = null;
        this.currencyCode = null;
        this.transactionId= null;
        this.acquirer = null;
        this.statusLine = null;
        this.transactionType= null;
        this.approvalCode = null;
        this.responseCode = null;
        this.displayKey = null;
        this.parsedKey = null;
        this.separator = null;
        this.fullRecord = null;
        ByteUtils.wipe( null );
        ByteUtils.wipe( rawBytes );
        retryCount = 0;

        System.gc();
    }


    public final void loadFromBytes(byte[] data ) {

        this.authorization	= "";
        this.resultText		= "";
        this.merchantRef	= "";
        this.stan	= "";
        this.mode	= "";
        this.batchNumber	= "";
        this.currencyCode	= "";
        this.transactionId	= "";
        this.acquirer	= "";
        this.statusLine	= "";
        this.transactionType	= "";
        this.approvalCode	= "";
        this.responseCode	= "";

        String sPayment = NumberFormatter.format(this.amount.getTotal().doubleValue(), "##########");
        this.amount.surchargeAmount.doubleValue();
        String sTDisc = NumberFormatter.format(this.amount.surchargeAmount.doubleValue(), "##########");

        HexTextUtils.readUnsigned( data, 11, 2);
        HexTextUtils.bytesToHex( data );

        HexTextUtils.readCStringRange(data, 13, 4);
        HexTextUtils.readCStringRange(data, 17, 2);
        String vZoneLength = HexTextUtils.readCStringRange(data, 19, 2);
        String vZone = HexTextUtils.readCStringRange(data, 21, Integer.parseInt(vZoneLength));
        this.encodedData = new String(Base64.decode(vZone, Base64.NO_WRAP));
        this.encodedData = this.encodedData.replace( '\u0000', ' ');
        int nu = 37;

        //잘라내기 아니면 채우기.
        if( nu < this.encodedData.length() )
            this.encodedData = this.encodedData.substring(0, nu);
        else
            this.encodedData = FieldFormatter.fitLength( this.encodedData, nu, new StringBuilder(this.encodedData)) ;

        this.parsedKey = this.encodedData.substring(0, this.encodedData.indexOf("="));		//Don't include '='.

        if (this.parsedKey.contains("F"))
            this.displayKey = this.parsedKey.replace("F", "*");
        else
            this.displayKey = ByteUtils.maskCardNumber(this.parsedKey);
        this.displayKey = ByteUtils.groupByFour( this.displayKey );


        this.typeCode = ByteUtils.zeros(1);

        this.prefixCode = NumberFormatter.pad(this.retryCount + "", "00");	//재시도 횟수


        this.merchantCode = "410";
        this.amountText = NumberFormatter.pad(sPayment , "0000000000");
        this.token10 = ByteUtils.zeros(10);
        this.totalText = NumberFormatter.pad(sTDisc, "0000000000");
        this.refNumber = ByteUtils.spaces(12);	//공백
        this.dateText = ByteUtils.spaces(6);		// 공백
        this.checkDigits = ByteUtils.spaces(2);
        this.hash16 = ByteUtils.spaces(16);
        this.sequence = ByteUtils.spaces(4);
        this.flag = ByteUtils.spaces(1);	//공백
        this.idNumber = ByteUtils.spaces(10);
        this.tag8 = ByteUtils.spaces(8);
        this.code4 = ByteUtils.spaces(4);
        this.data64 = ByteUtils.spaces(64);
        this.modeField = ByteUtils.spaces(16);
        this.random40 = ByteUtils.spaces(40);
        this.random5 = ByteUtils.spaces(5);
        this.initCodes();
        this.random4a = ByteUtils.spaces(4);
        this.random4b = ByteUtils.spaces(4);
    }

    public final void initFromReference( String refNo, boolean isKP)
    {
        this.authorization	= "";
        this.resultText		= "";
        this.merchantRef	= "";
        this.stan	= "";
        this.mode	= "";
        this.batchNumber	= "";
        this.currencyCode	= "";
        this.transactionId	= "";
        this.acquirer	= "";
        this.statusLine	= "";
        this.transactionType	= "";
        this.approvalCode	= "";
        this.responseCode	= "";


        String sPayment = NumberFormatter.format(this.amount.getTotal().doubleValue(), "##########");
        this.amount.surchargeAmount.doubleValue();
        String sTDisc = NumberFormatter.format(this.amount.surchargeAmount.doubleValue(), "##########");


        if( 12 < refNo.length() )
            this.encodedData = refNo + "=";
        else
            this.encodedData = "REFNO" + refNo + "=" ;			//Plain text

        this.encodedData = FieldFormatter.fitLength( this.encodedData, 37, new StringBuilder(this.encodedData)) ;
        this.parsedKey = this.encodedData.substring(0, this.encodedData.indexOf("="));		//Don't include '='.
        this.displayKey = refNo;

        this.typeCode = ByteUtils.zeros(1);
        this.prefixCode = NumberFormatter.pad(this.retryCount + "", "00");	//재시도 횟수
        this.merchantCode = "410";
        this.amountText = NumberFormatter.pad(sPayment, "0000000000");
        this.token10 = ByteUtils.zeros(10);
        this.totalText = NumberFormatter.pad(sTDisc , "0000000000");
        this.refNumber = ByteUtils.spaces(12);	//공백
        this.dateText = ByteUtils.spaces(6);

        this.checkDigits = ByteUtils.spaces(2);
        this.hash16 = ByteUtils.spaces(16);
        this.sequence = ByteUtils.spaces(4);
        this.flag = ByteUtils.spaces(1);	//공백
        this.idNumber = ByteUtils.spaces(10);
        this.tag8 = ByteUtils.spaces(8);
        this.code4 = ByteUtils.spaces(4);
        this.data64 = ByteUtils.spaces(64);

        if( isKP)
            this.modeField = ByteUtils.spaces(4) + "KP" + ByteUtils.spaces(10);
        else
            this.modeField = ByteUtils.spaces(16);

        this.random40 = ByteUtils.spaces(40);
        this.random5 = ByteUtils.spaces(5);

        this.initCodes();

        this.random4a = ByteUtils.spaces(4);
        this.random4b = ByteUtils.spaces(4);
    }


    public abstract void setTerminal(CardResponse terminal);


    public void parseResponse( byte[] bytes )
    {
        session.parseResponse( bytes );

        if( bytes.length > 1305 ){
            this.referenceNo = ByteUtils.decodeEucKr(bytes, 1020, 37);
            if( this.referenceNo.contains("=") ){
                this.referenceNo = this.referenceNo.substring(0, this.referenceNo.indexOf("="));
            }
            if( this.referenceNo.contains("REFNO")){
                this.referenceNo = this.referenceNo.replace("REFNO", "");
            }

            this.responseCode	= ByteUtils.decodeEucKr(bytes, 1305, 12 );
            ByteUtils.decodeEucKr(bytes, 1317, 6 );
            this.approvalCode	= ByteUtils.decodeEucKr(bytes, 1323, 12 );
            ByteUtils.decodeEucKr(bytes, 1335, 2 );
            this.transactionType	= ByteUtils.decodeEucKr(bytes, 1337, 15 );
            ByteUtils.decodeEucKr(bytes, 1352, 1 );
            ByteUtils.decodeEucKr(bytes, 1353, 10 );
            this.statusLine	= ByteUtils.decodeEucKr(bytes, 1363, 16 );
            this.acquirer	= ByteUtils.decodeEucKr(bytes, 1379, 16 );
            this.transactionId	= ByteUtils.decodeEucKr(bytes, 1395, 32 );
            this.currencyCode	= ByteUtils.decodeEucKr(bytes, 1427, 2);
            this.batchNumber = ByteUtils.decodeEucKr(bytes, 1429, 8 );
            this.mode = ByteUtils.decodeEucKr(bytes, 1437, 2 );
            this.stan = ByteUtils.decodeEucKr(bytes, 1439, 8);
            this.merchantRef	= ByteUtils.decodeEucKr(bytes, 1447, 10);
            this.settleDate	= ByteUtils.decodeEucKr(bytes, 1457, 10);
            this.resultText = ByteUtils.decodeEucKr(bytes, 1467, 20 );
            this.authorization	= ByteUtils.decodeEucKr(bytes, 1487, 12 );
            this.statusCode = ByteUtils.decodeEucKr(bytes, 1499, 2);
            ByteUtils.decodeEucKr(bytes, 1501, 6);

            ByteUtils.decodeEucKr(bytes, 1507, 1 );
            ByteUtils.decodeEucKr(bytes, 1509, 2 );
            ByteUtils.decodeEucKr(bytes, 1586, 28 );
            ByteUtils.decodeEucKr(bytes, 1614, 28 );
            ByteUtils.decodeEucKr(bytes, 1642, 28 );
            ByteUtils.decodeEucKr(bytes, 1670, 28 );

        }

        //전체 문서.
        ByteUtils.decodeEucKr(bytes, 0, bytes.length );
    }


    public final String getPrimaryCode() {
        if( this.session == null ) return "";

        return this.session.buildCancelRequest() + this.fullRecord;
    }
    public final String getDisplayText() { return this.statusLine + "\n" + this.acquirer; }
    public final String getSecondaryCode() {
        if( this.session == null ) return "";
        return this.session.buildRequest( ) + this.fullRecord;
    }

    public final void initCodes( )
    {
        String nAmount = NumberFormatter.format(amount.netAmount.doubleValue(), "########");

        this.amountHash = NumberFormatter.pad(nAmount , "00000000");
        this.randomDigits8 = ByteUtils.zeros(8);
    }

    public final void applyUscMuf( String MUF )
    {
        if( MUF == null || MUF.length() < 4 ) return;

        this.code4 = MUF.substring( 0, 4 );
        int tailLen = MUF.length() -4;
        if( tailLen > 0 )
        {
            if( tailLen > 64 )	tailLen = 64;
            String sTail = MUF.substring( 4, tailLen + 4 );
            sTail += ByteUtils.spaces( 64 - tailLen );
            this.data64 = sTail;
        }

    }

}
