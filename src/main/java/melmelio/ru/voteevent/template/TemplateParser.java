package melmelio.ru.voteevent.template;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for the template engine.
 * Processes tokens from TemplateTokenizer and builds an AST of TemplateNode objects.
 */
public class TemplateParser {

    /**
     * pos is a single cursor shared by every recursive call and never reset, so a second parse()
     * call returns an empty root.
     */
    private final List<TemplateTokenizer.Token> tokens;
    private int pos = 0;

    public TemplateParser(List<TemplateTokenizer.Token> tokens) {
        this.tokens = tokens;
    }

    public TemplateNode.BlockNode parse() {
        TemplateNode.BlockNode root = new TemplateNode.BlockNode();
        parseInto(root.children);
        return root;
    }

    /**
     * Parse tokens into the given children list until EOF or a structural terminator. Returns true
     * when it ended on a closing tag, which it consumed: the block is then complete, and a tag that
     * follows belongs to an outer block.
     */
    private boolean parseInto(List<TemplateNode> parentChildren) {
        while (pos < tokens.size()) {
            TemplateTokenizer.Token token = tokens.get(pos);

            switch (token.type) {
                case TEXT:
                    parentChildren.add(new TemplateNode.TextNode(token.content));
                    pos++;
                    break;

                case OUTPUT:
                    parentChildren.add(new TemplateNode.OutputNode(token.content));
                    pos++;
                    break;

                case COMMENT:
                    parentChildren.add(new TemplateNode.CommentNode());
                    pos++;
                    break;

                case TAG_START: {
                    String tag = token.content;
                    int spaceIdx = tag.indexOf(' ');
                    String tagName = spaceIdx >= 0 ? tag.substring(0, spaceIdx) : tag;

                    // Let parseIf or parseFor consume these sub-keywords
                    if (tagName.equals("elseif") || tagName.equals("elif") || tagName.equals("else")) {
                        return false;
                    }
                    parseTagOpen(parentChildren);
                    break;
                }

                // Any closing tag ends the current block and is consumed here; its name is not
                // compared with the opening tag.
                case TAG_END:
                    // Reached end of current block — return to caller
                    pos++;
                    return true;

                // parseSelfClosing does not move the cursor, unlike parseTagOpen, so the advance
                // happens here.
                case SELF_CLOSING:
                    parseSelfClosing(parentChildren, token.content);
                    pos++;
                    break;
            }
        }
        return false;
    }

    /**
     * Parse a tag open: <if ...>, <for ...>, <set ...>, etc.
     */
    private void parseTagOpen(List<TemplateNode> parentChildren) {
        // Every case must advance pos at least once, or parseInto would loop forever on the same
        // token.
        TemplateTokenizer.Token token = tokens.get(pos);
        String tag = token.content;
        int spaceIdx = tag.indexOf(' ');
        String tagName = spaceIdx >= 0 ? tag.substring(0, spaceIdx) : tag;
        // args is everything after the first space, trimmed; a tag with no space gets "".
        String args = spaceIdx >= 0 ? tag.substring(spaceIdx + 1).trim() : "";

        switch (tagName) {
            case "if":
                parseIf(parentChildren, args);
                break;

            case "for":
                parseFor(parentChildren, args);
                break;

            case "set": {
                pos++; // consume the tag token
                // An opening set tag has no body: one SetNode is added and the following tokens
                // stay in the parent.
                parentChildren.add(new TemplateNode.SetNode(parseVarName(args), parseSetArgs(args), false));
                break;
            }

            case "global": {
                pos++; // consume the tag token
                parentChildren.add(new TemplateNode.SetNode(parseVarName(args), parseSetArgs(args), true));
                break;
            }

            case "do":
                pos++; // consume
                parentChildren.add(new TemplateNode.DoNode(args));
                break;

            case "return":
                pos++; // consume
                // A bare return passes null, which ReturnNode evaluates to "".
                parentChildren.add(new TemplateNode.ReturnNode(args.isEmpty() ? null : args));
                break;

            case "require":
                pos++; // consume
                parseRequireExpr(parentChildren, args);
                break;

            // Only the opening token is dropped; the tags and text inside it are still parsed into
            // the current parent.
            default:
                // Unknown tag — just skip
                pos++;
                break;
        }
    }

    /**
     * Handle self-closing tags (SELF_CLOSING tokens); the caller advances past the token.
     */
    private void parseSelfClosing(List<TemplateNode> parentChildren, String content) {
        int spaceIdx = content.indexOf(' ');
        String tagName = spaceIdx >= 0 ? content.substring(0, spaceIdx) : content;
        String args = spaceIdx >= 0 ? content.substring(spaceIdx + 1).trim() : "";

        switch (tagName) {
            case "set": {
                parentChildren.add(new TemplateNode.SetNode(parseVarName(args), parseSetArgs(args), false));
                break;
            }
            case "do": {
                parentChildren.add(new TemplateNode.DoNode(args));
                break;
            }
            case "return": {
                parentChildren.add(new TemplateNode.ReturnNode(args.isEmpty() ? null : args));
                break;
            }
            case "require":
                parseRequireExpr(parentChildren, args);
                break;
            case "global": {
                parentChildren.add(new TemplateNode.SetNode(parseVarName(args), parseSetArgs(args), true));
                break;
            }
            default:
                // Unknown self-closing tag — ignore
                break;
        }
    }

    /**
     * Parse an <if> block:
     * <if cond> body </if> | <if cond> body <else> body </if> | etc.
     */
    private void parseIf(List<TemplateNode> parentChildren, String condition) {
        pos++; // consume TAG_START(if) token

        List<TemplateNode> ifBody = new ArrayList<>();
        boolean closed = parseInto(ifBody);

        TemplateNode.IfNode ifNode = new TemplateNode.IfNode();
        ifNode.branches.add(new TemplateNode.IfNode.IfBranch(condition, wrapBlock(ifBody)));

        // Branch tags are read only while no branch has ended on the closing tag.
        while (!closed && pos < tokens.size()) {
            TemplateTokenizer.Token t = tokens.get(pos);

            // </if> — end of block
            if (t.type == TemplateTokenizer.Type.TAG_END && t.content.equals("if")) {
                pos++;
                break;
            }

            if (t.type != TemplateTokenizer.Type.TAG_START) break;

            String tag = t.content;
            int spaceIdx = tag.indexOf(' ');
            String tagName = spaceIdx >= 0 ? tag.substring(0, spaceIdx) : tag;
            String tagArgs = spaceIdx >= 0 ? tag.substring(spaceIdx + 1).trim() : "";

            if (tagName.equals("elseif") || tagName.equals("elif")) {
                pos++; // consume <elseif>
                List<TemplateNode> elseifBody = new ArrayList<>();
                closed = parseInto(elseifBody);
                ifNode.branches.add(new TemplateNode.IfNode.IfBranch(tagArgs, wrapBlock(elseifBody)));
            } else if (tagName.equals("else")) {
                pos++; // consume <else>
                closed = parseInto(ifNode.elseChildren);
            } else {
                break;
            }
        }

        parentChildren.add(ifNode);
    }

    /**
     * Parse a <for> block:
     * <for var in expr> body <else> body </for>
     */
    private void parseFor(List<TemplateNode> parentChildren, String args) {
        pos++; // consume TAG_START(for) token

        // Parse: "var in expr" → varName, iterableExpr
        String varName;
        String expr;
        // Words are split on single spaces. The first word is the variable even if "in" is not
        // second, and the words after the first "in" are rejoined, e.g. "item in a.b" gives "item"
        // and "a.b".
        String[] parts = args.split(" ");
        int inIdx = -1;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("in")) {
                inIdx = i;
                break;
            }
        }

        // Fails when "in" is missing or is the last word, e.g. "item in".
        if (inIdx < 0 || inIdx >= parts.length - 1) {
            throw new RuntimeException("Invalid <for> syntax: " + args);
        }

        varName = parts[0];
        StringBuilder exprBuilder = new StringBuilder();
        for (int i = inIdx + 1; i < parts.length; i++) {
            if (i > inIdx + 1) exprBuilder.append(' ');
            exprBuilder.append(parts[i]);
        }
        expr = exprBuilder.toString();

        List<TemplateNode> forBody = new ArrayList<>();
        boolean closed = parseInto(forBody);

        TemplateNode.ForNode forNode = new TemplateNode.ForNode(varName, expr, wrapBlock(forBody));

        // Parse optional <else>, unless the body ended on the closing tag
        if (!closed && pos < tokens.size()) {
            TemplateTokenizer.Token t = tokens.get(pos);
            if (t.type == TemplateTokenizer.Type.TAG_START) {
                String tag = t.content;
                int spaceIdx = tag.indexOf(' ');
                String tagName = spaceIdx >= 0 ? tag.substring(0, spaceIdx) : tag;
                if (tagName.equals("else")) {
                    pos++; // consume <else>
                    List<TemplateNode> elseBody = new ArrayList<>();
                    closed = parseInto(elseBody);
                    forNode.elseChildren.addAll(elseBody);
                }
            }
        }

        // Consume </for>, unless a body already did
        if (!closed && pos < tokens.size()) {
            TemplateTokenizer.Token t = tokens.get(pos);
            if (t.type == TemplateTokenizer.Type.TAG_END && t.content.equals("for")) {
                pos++;
            }
        }

        parentChildren.add(forNode);
    }

    /**
     * Parse <require expr return expr> or <require expr else expr>.
     */
    private void parseRequireExpr(List<TemplateNode> parentChildren, String args) {
        // Standard: expr return expr
        int sepIdx = args.lastIndexOf(" return ");
        // Separator length including both spaces: 8 for " return ", 6 for " else ".
        int sepLen = 8;

        if (sepIdx < 0) {
            // Alternative: expr else expr
            sepIdx = args.lastIndexOf(" else ");
            sepLen = 6;
        }

        if (sepIdx >= 0) {
            String condition = args.substring(0, sepIdx).trim();
            String returnVal = args.substring(sepIdx + sepLen).trim();
            // The text after the separator is kept as given and becomes the signal value without
            // being resolved as an expression.
            parentChildren.add(new TemplateNode.RequireNode(condition, returnVal));
        } else {
            parentChildren.add(new TemplateNode.RequireNode(args.trim(), null));
        }
    }

    /**
     * Both helpers split at the first '=', so "x = a == b" gives name "x" and expression "a == b".
     * Without '=', the whole text is the name and the expression is "".
     */
    private String parseVarName(String args) {
        int eqIdx = args.indexOf('=');
        if (eqIdx < 0) return args.trim();
        return args.substring(0, eqIdx).trim();
    }

    private String parseSetArgs(String args) {
        int eqIdx = args.indexOf('=');
        if (eqIdx < 0) return "";
        return args.substring(eqIdx + 1).trim();
    }

    /**
     * The list is copied into a new BlockNode, so later changes to the list do not reach the
     * block.
     */
    private TemplateNode.BlockNode wrapBlock(List<TemplateNode> children) {
        TemplateNode.BlockNode block = new TemplateNode.BlockNode();
        block.children.addAll(children);
        return block;
    }
}
