package app.model;

import app.util2.XmlAttrReader;

public class Role {
    public final String schemeIdUri;
    public final String roleValue;

    private Role(String schemeIdUri, String roleValue) {
        this.schemeIdUri = schemeIdUri;
        this.roleValue = roleValue;
    }

    /**
     * @param parser The parser, which must be pointing at a Role tag.
     * @return New Role instance.
     */
    public static Role parse(XmlAttrReader parser) {
        // Returns null unless the parser is at a Role tag. Missing attributes become "". The
        // parser is not advanced.
        return parser.isStartTagNamed("Role") ? new Role(parser.getAttributeOrDefault("schemeIdUri", ""), parser.getAttributeOrDefault("value", ""))  : null;
    }
}
