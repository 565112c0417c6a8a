package unnamed;

import java.io.StringReader;

public class TextParser {

    /**
     * Parses the whole string with default options, and name is passed through to the parser.
     */
    public static ParsedNode parse(String txt, String name) {
        Parser parser = new DefaultParser();
        return parser.read(new StringReader(txt), name, ParserOptions.defaultOptions(), parser.createContext());
    }
}
