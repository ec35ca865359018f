/*
 * Captures one ContentProtection element. parse reads its schemeIdUri and the base64 init data,
 * taken from an mspr:pro or cenc:pssh child or else from the element's own first text. The
 * constructor decodes that data and maps the scheme URI to schemeType 1, 2 or 0, which
 * isPrimaryScheme and isSecondaryScheme then test.
 */
package app.model;

import android.util.Base64;

import app.util2.XmlAttrReader;

import java.util.Arrays;

public class ContentProtection {
    public final String schemeIdUri;
    public final int schemeType;
    public final byte[] psshData;

    private ContentProtection(String schemeIdUri, String psshData) {
        this.schemeIdUri = schemeIdUri;
        this.psshData = decodeInitData(psshData);
        if(schemeIdUri.equals("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
            this.schemeType = 1;
        } else if(schemeIdUri.equals("urn:uuid:79f0049a-4098-8642-ab92-e65be0885f95") || schemeIdUri.equals("urn:uuid:9a04f079-9840-4286-ab92-e65be0885f95")) {
            this.schemeType = 2;
        } else {
            this.schemeType = 0;
        }
    }

    public static ContentProtection parse(XmlAttrReader parser) {
        String textData = "";
        String psshData = "";
        String schemeIdUri = "";
        if(parser.isStartTagNamed("ContentProtection")) {
            schemeIdUri = parser.getAttributeOrDefault("schemeIdUri", schemeIdUri);
            for(;;) {
                // Only the first text event seen inside the element is kept as the fallback.
                if(textData.isEmpty() && parser.isTextEvent()) {
                    textData = parser.getText();
                } else if(parser.isStartTagNamed("mspr:pro") || parser.isStartTagNamed("cenc:pssh")) {
                    // The child's text is read from the event right after its start tag; the
                    // loop's own next then moves past it.
                    if(parser.next().isTextEvent()) {
                        psshData = parser.getText();
                    }
                }
                parser.next();
                if(parser.isEndTagNamed("ContentProtection")) {
                    break;
                }
            }
            // Fall back to the element's own text when no pssh child was found.
            if(psshData.isEmpty()) {
                psshData = textData;
            }
        }
        return new ContentProtection(schemeIdUri, psshData);
    }

    private static byte[] decodeInitData(String psshData) {
        byte[] initData = Base64.decode(psshData, Base64.DEFAULT);
        // A full pssh box carries a 32 byte header in front of the init data.
        if (initData.length >= 8 && initData[4] == 'p' && initData[5] == 's' && initData[6] == 's' && initData[7] == 'h') {
            // Bytes 4 to 7 hold the box type, so when they spell pssh the first 32 bytes are
            // dropped and only the payload after them is returned.
            return Arrays.copyOfRange(initData, 32, initData.length);
        } else {
            return initData;
        }
    }


    public boolean isSecondaryScheme() {
        return schemeType == 2;
    }

    public boolean isPrimaryScheme() { return schemeType == 1; }
}
