package app.bytes;

/**
 * 이 유틸리티 클래스는 바이트 배열의 변환 및 읽기 작업에 유용한 메소드를 제공합니다.
 */
public abstract class ByteUtils {

    // 16진수에 해당하는 문자들
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    static {
        new Byte((byte) 0);
    }

    /**
     * 바이트 배열을 16진수 문자열로 반환합니다.
     * e.g. : {5A, 00, 01} => "5A0001"
     *
     * @param bytes 변환할 바이트 배열
     * @return 16진수 문자열
     */
    public static String toHexString(byte[] bytes) {
        // A null array throws NullPointerException here; an empty array returns an empty string.
        int size = bytes.length;
        // Each byte becomes exactly two hex characters, so the output length is twice the input
        // length.
        char[] hexChars = new char[size << 1];

        int index = 0;
        for (int i = 0; i < size; i++) {
            int currentByte = bytes[i];
            // The 0x0F mask drops the sign bits from the shift, so a negative byte such as 0xA5
            // (-91) still gives 'A' and not an out-of-range index.
            hexChars[index++] = HEX_DIGITS[(currentByte >> 4) & 0x0F];
            hexChars[index++] = HEX_DIGITS[currentByte & 0x0F];
        }

        String hexString = new String(hexChars);
        return hexString;
    }

    /**
     * 바이트를 16진수 문자열로 변환합니다. 변환된 문자열은 반환되거나 저장되지 않습니다.<br>
     * e.g. : 0x5A를 문자열 "5A"로 변환합니다.
     *
     * @param number 16진수로 변환할 바이트
     */
    public static void appendHexByte(byte number) {
        char[] hexChars = {HEX_DIGITS[(number >> 4) & 0x0F], HEX_DIGITS[number & 0x0F]};

        String hexString = new String(hexChars);
    }

    /**
     * 바이트 배열에서 big-endian 값을 Integer로 읽습니다
     *
     * @param buffer 포함하고 있는 바이트 배열
     * @param offset buffer에서 읽을 시작지점
     * @param length 읽을 바이트 길이
     * @return 읽은 정수값
     */
    public static int readBigEndianInt(byte[] buffer, int offset, int length) {
        // A length of 0 returns 0.
        int end = offset + length;
        int result = 0;

        for (int pos = offset; pos < end; pos++) {
            // The 0xff mask stops sign extension. For {0x01, 0x02} the result is 0x0102 = 258.
            // With more than four bytes, the earlier bytes are shifted out.
            result = (result << 8) | (buffer[pos] & 0xff);
        }

        return result;
    }

    /**
     * 바이트 배열에서 문자열을 읽습니다. 최대 길이 안에서 0 바이트 앞까지의 길이를 검색하고 문자열을 생성합니다.
     *
     * @param source 포함하고 있는 바이트 배열
     * @param start  읽을 시작 위치
     * @param length 읽을 최대 바이트 길이
     * @return 읽은 문자열
     */
    public static String readAsciiString(byte[] source, int start, int length) {
        int limit = start + length;

        // 최대 읽을 수 있는 바이트 길이 계산
        int size = 0;
        // Scanning stops at the first zero byte or at the limit. There is no bounds check, so
        // start + length past the array end throws if no zero byte comes first.
        for (int index = start; index < limit && source[index] != '\0'; index++)
            size++;

        // 읽는 과정에서 문자열 파싱/생성
        char[] str = new char[size];
        limit = start + size;

        for (int index = 0, base = start; base < limit; index++) {
            str[index] = (char) source[base++];
        }

        return new String(str);
    }

}
