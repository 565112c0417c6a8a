package unnamed;

import java.io.StringReader;

import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class TextParser {

    /**
     * Parses the whole string with default options, and baseUri is passed through to the parser.
     */
    public static Document parse(String txt, String baseUri) {
        Parser parser = Parser.htmlParser();
        return parser.parseInput(new StringReader(txt), baseUri);
    }
}
