package com.callalin.core.util;

import android.text.GetChars;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

public class NXByteUtil {
    /**
     * 바이트 배열을 String 형태로 변환하는 메소드
     * @param b byte[]
     * @return 바이트 배열이 16진수 String 형태로 변환된 문자열
     */
    public static String bytesToHexString(byte[] b) {
        StringBuilder ret = new StringBuilder();

        if (b == null) {
            return null;
        }

        for (int i = 0; i < b.length; i++) {
            ret.append(String.format(Locale.ENGLISH,"%02X", b[i]));
        }

        return ret.toString();
    }

    /**
     * String 형태의 문자열을 byte[] 로 변환하는 메소드
     * @param hexString 16진수 문자열
     * @return String 형태의 문자열을 byte[] 로 변환된 값
     */
    public static byte[] HexStringToBytes(String hexString) {
        byte[] b = new byte[hexString.length() / 2];
        int i = 0;
        for (int j = 0; i < hexString.length(); j++) {
            b[j] = (byte) (Character.digit(hexString.charAt(i++), 16) << 4);
            b[j] += (byte) (Character.digit(hexString.charAt(i++), 16));
        }
        return b;
    }

    /**
     * char 배열을 byte[] 로 변환해주는 메소드.
     * @param ch 바이트로 변환할 char []
     * @return char []의 원소가 byte[]로 변환된 값
     */
    public static byte[] charArrayToBytes(char[] ch) {
        CharBuffer charBuffer = CharBuffer.wrap(ch);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }

    /**
     * 바이트 배열에서 olds 와 처음 일치하는 부분을 news 로 치환하는 메소드
     * @param source byte[] 원본 바이트 배열
     * @param olds byte[] 치환될 바이트 배열
     * @param news byte[] 새로 들어갈 바이트 배열
     * @return 치환된 byte[]
     */
    public static byte[] replace(byte[] source, byte[] olds, byte[] news) {
        byte[] replacedByteArray = new byte[0];
        if (!isEmptyBytes(source) && !isEmptyBytes(olds) && !isEmptyBytes(news)) {
            int newLength = source.length + news.length - olds.length;
            replacedByteArray = Arrays.copyOf(source, source.length);
            for (int i = 0; i < source.length; i++) {
                int lastIndex = i + olds.length;
                if (source[i] == olds[0] && lastIndex <= source.length) {
                    byte[] tmp = Arrays.copyOfRange(source, i, i + olds.length);
                    if (Arrays.toString(olds).equals(Arrays.toString(tmp))) {
                        replacedByteArray = new byte[newLength];
                        System.arraycopy(source, 0, replacedByteArray, 0, i);
                        System.arraycopy(news, 0, replacedByteArray, i, news.length);
                        System.arraycopy(source, lastIndex, replacedByteArray, i + news.length, source.length - lastIndex);
                        Arrays.fill(tmp, (byte) 0); // clear sensitive data
                        break;
                    }
                }
            }
        }
        return replacedByteArray;
    }

    /**
     * 입력된 바이트 배열이 빈 문자열인지 아닌지 판단하는 메소드
     * @param bytes byte[] 체크 할 바이트 배열
     * @return True : 빈문자열인 경우 / False : 빈문자열이 아닌 경우
     */
    public static boolean isEmptyBytes(byte[] bytes) {
        if(bytes == null || bytes.length == 0 ) {
            return true;
        }
        return false;
    }

    /**
     * 캐릭터 배열을 바이트배열로 변환하는 메소드 (Escape 기능 포함)
     * @param chars 바이트 배열로 변환할 캐릭터 배열
     * @param isNecessaryToEscapeXML Escape 변환 여부
     * @return 바이트 배열
     */
    public static byte[] toBytes(char[] chars, boolean isNecessaryToEscapeXML) {
        byte[] bytes;
        
        if(isNecessaryToEscapeXML == false) {
            bytes = NXByteUtil.charArrayToBytes(chars);
        } else {
            bytes = NXByteUtil.charArrayToBytes(NXCharUtil.escape(chars));
        }

        return bytes;
    }

    /**
     * 캐릭터 배열을 바이트배열로 변환하는 메소드 (Escape 기능 포함)
     * @param chars 바이트 배열로 변환할 캐릭터 배열
     * @param isNecessaryToEscapeXML Escape 변환 여부
     * @return 바이트 배열
     */
    public static byte[] toBytes(GetChars chars, boolean isNecessaryToEscapeXML) {
        char newData[] = new char[chars.length()];
        chars.getChars(0, chars.length(), newData, 0);

        return toBytes(newData, isNecessaryToEscapeXML);
    }
}
