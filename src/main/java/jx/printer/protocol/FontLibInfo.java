/*
 * Decodes one font library entry from a query reply into index, id, glyph height and GBK name,
 * kept in public fields for the caller.
 */
package jx.printer.protocol;

import androidx.annotation.NonNull;

import app.printer.PrintLog;

import java.util.Arrays;

/**
 * 查询字库返回结果
 *  <p>
 *     响应数据：
 *     <p>
 *     第3字节 = 字库index
 *     第4字节 = 字库名称长度
 *     第5字节 = 字库id
 *     第6字节 = 字体的高度
 *     之后 = 字库名称(GBK)
 */
public class FontLibInfo implements ByteReader {
    //字库index
    public int fontIndex;
    public String fontName;
    public int fontId, fontHeight;

    @Override
    public int unsignedByte(byte b) {
        return ByteReaders.unsignedByte(this, b);
    }

    @Override
    public int readInt(byte[] data, int pos, boolean shortFormat) {
        return ByteReaders.readInt(this, data, pos, shortFormat);
    }

    public boolean parseFontLibInfo(byte[] data) {
        // At least 7 bytes are needed because the fixed fields occupy offsets 3 to 6.
        if (data == null || data.length < 7) {
            PrintLog.error("JXFontLibInfo", "bad param");
            return false;
        }

        try {
            fontIndex = unsignedByte(data[3]);
            int nameLength = unsignedByte(data[4]);
            fontId = unsignedByte(data[5]);
            fontHeight = unsignedByte(data[6]);

            // The name runs from offset 7 to 5 + nameLength, so it spans nameLength - 2 bytes; a
            // nameLength of 2 gives an empty name, and below 2 copyOfRange throws and the method
            // returns false.
            byte[] rest = Arrays.copyOfRange(data, 7, 5 + nameLength);
            fontName = new String(rest, "GBK");
            return true;
        } catch (Exception ex) {
            PrintLog.error("JXFontLibInfo", "parse exception " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "字库名称：" + fontName + "字库index：" + fontIndex + ",字库id:" + fontId + ",字符高度：" + fontHeight;
    }
}
