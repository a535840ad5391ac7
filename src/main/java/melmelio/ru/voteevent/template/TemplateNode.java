/*
 * Defines the syntax-tree nodes a template is built from, each rendering itself against a
 * TemplateContext that resolves expressions, tests truthiness, holds variables and runs actions.
 * Container nodes concatenate the String results of their children, and control nodes pick which
 * children run. Return and require stop rendering by throwing ReturnSignal, which unwinds through
 * every enclosing evaluate call up to whoever catches it.
 */
package melmelio.ru.voteevent.template;

import java.util.ArrayList;
import java.util.List;

/**
 * AST node types for the template engine.
 */
public abstract class TemplateNode {
    /**
     * Returns the rendered output; containers keep only String results, so any other returned
     * object adds nothing to the text.
     */
    public abstract Object evaluate(TemplateContext ctx);

    // ── Block: container for child nodes ──
    public static class BlockNode extends TemplateNode {
        /**
         * Public and mutable so the parser can fill it after construction; order here is output
         * order.
         */
        public final List<TemplateNode> children = new ArrayList<>();

        @Override
        public Object evaluate(TemplateContext ctx) {
            StringBuilder sb = new StringBuilder();
            for (TemplateNode child : children) {
                Object val = child.evaluate(ctx);
                // Non-String child results, including null, are skipped rather than printed.
                if (val instanceof String) {
                    sb.append((String) val);
                }
            }
            return sb.toString();
        }
    }

    // ── Text: raw text passed through ──
    public static class TextNode extends TemplateNode {
        public final String text;
        public TextNode(String text) { this.text = text; }
        @Override
        public Object evaluate(TemplateContext ctx) { return text; }
    }

    // ── Output: resolved expression as text ──
    public static class OutputNode extends TemplateNode {
        public final String expression;
        public OutputNode(String expression) { this.expression = expression; }

        @Override
        public Object evaluate(TemplateContext ctx) {
            // The resolved value is converted by the context, so formatting of numbers, null and
            // other objects is decided there.
            Object value = ctx.resolveExpression(expression);
            return ctx.toString(value);
        }
    }

    // ── Comment: produces no output ──
    public static class CommentNode extends TemplateNode {
        @Override
        public Object evaluate(TemplateContext ctx) { return ""; }
    }

    // ── If: <if cond> ... <elseif ...> ... <else> ... </if> ──
    public static class IfNode extends TemplateNode {
        /**
         * Tested in order; the first branch whose condition is truthy renders and the rest are not
         * even resolved.
         */
        public final List<IfBranch> branches = new ArrayList<>();
        public List<TemplateNode> elseChildren = new ArrayList<>();

        public static class IfBranch {
            public final String condition;
            public final BlockNode body;
            public IfBranch(String condition, BlockNode body) {
                this.condition = condition;
                this.body = body;
            }
        }

        @Override
        public Object evaluate(TemplateContext ctx) {
            for (IfBranch branch : branches) {
                Object cond = ctx.resolveExpression(branch.condition);
                if (ctx.isTruthy(cond)) {
                    return branch.body.evaluate(ctx);
                }
            }
            // Reached only when no branch matched; with no else children this renders "".
            BlockNode elseBlock = new BlockNode();
            elseBlock.children.addAll(elseChildren);
            return elseBlock.evaluate(ctx);
        }
    }

    // ── For: <for var in expr> ... <else> ... </for> ──
    public static class ForNode extends TemplateNode {
        public final String varName;
        public final String iterableExpr;
        public final BlockNode body;
        public List<TemplateNode> elseChildren = new ArrayList<>();

        public ForNode(String varName, String iterableExpr, BlockNode body) {
            this.varName = varName;
            this.iterableExpr = iterableExpr;
            this.body = body;
        }

        @Override
        public Object evaluate(TemplateContext ctx) {
            // Whatever the expression yields is turned into a list by the context before
            // iterating.
            Object iterObj = ctx.resolveExpression(iterableExpr);
            List<Object> items = ctx.toList(iterObj);
            StringBuilder sb = new StringBuilder();

            for (int idx = 0; idx < items.size(); idx++) {
                // Each pass overwrites the loop variable and its helpers in the shared context
                // before rendering the body.
                ctx.setVariable(varName, items.get(idx));
                // Index is stored as a double, so the second item sees 1.0.
                ctx.setVariable(varName + "_index", (double) idx);
                ctx.setVariable(varName + "_first", idx == 0);
                // For a single item both _first and _last are true.
                ctx.setVariable(varName + "_last", idx == items.size() - 1);
                Object val = body.evaluate(ctx);
                if (val instanceof String) {
                    sb.append((String) val);
                }
            }

            // The else children render only for an empty list; a non-empty loop never adds them.
            if (items.isEmpty()) {
                BlockNode elseBlock = new BlockNode();
                elseBlock.children.addAll(elseChildren);
                Object val = elseBlock.evaluate(ctx);
                if (val instanceof String) {
                    sb.append((String) val);
                }
            }
            return sb.toString();
        }
    }

    // ── Set: <set var = expr> ──
    public static class SetNode extends TemplateNode {
        public final String varName;
        public final String valueExpr;
        public final boolean isGlobal;
        public SetNode(String varName, String valueExpr, boolean isGlobal) {
            this.varName = varName;
            this.valueExpr = valueExpr;
            this.isGlobal = isGlobal;
        }

        @Override
        public Object evaluate(TemplateContext ctx) {
            // The value is resolved once at render time and stored under the plain variable name.
            Object val = ctx.resolveExpression(valueExpr);
            ctx.setVariable(varName, val);
            return "";
        }
    }

    // ── Do: <do action> ──
    public static class DoNode extends TemplateNode {
        public final String actionExpr;
        public DoNode(String actionExpr) { this.actionExpr = actionExpr; }

        @Override
        public Object evaluate(TemplateContext ctx) {
            // Runs only for its side effect; it contributes nothing to the output.
            ctx.executeAction(actionExpr);
            return "";
        }
    }

    // ── Return: <return expr> ──
    public static class ReturnNode extends TemplateNode {
        public final String valueExpr;
        public ReturnNode(String valueExpr) { this.valueExpr = valueExpr; }

        @Override
        public Object evaluate(TemplateContext ctx) {
            // Without an expression the signal carries "".
            Object val = valueExpr != null ? ctx.resolveExpression(valueExpr) : "";
            // Thrown instead of returned so rendering stops at once, including any remaining loop
            // passes and sibling nodes.
            throw new ReturnSignal(val);
        }
    }

    // ── Require: <require cond return value> ──
    public static class RequireNode extends TemplateNode {
        public final String condition;
        public final String errorMsg;
        public RequireNode(String condition, String errorMsg) {
            this.condition = condition;
            this.errorMsg = errorMsg;
        }

        @Override
        public Object evaluate(TemplateContext ctx) {
            Object val = ctx.resolveExpression(condition);
            if (!ctx.isTruthy(val)) {
                // The message is passed as literal text, not resolved as an expression.
                throw new ReturnSignal(errorMsg != null ? errorMsg : "Requirement failed");
            }
            return "";
        }
    }

    /**
     * Exception used for <return> control flow.
     */
    public static class ReturnSignal extends RuntimeException {
        /**
         * The result handed to whoever catches the signal, in place of the rendered text.
         */
        public final Object value;
        public ReturnSignal(Object value) {
            this.value = value;
        }
    }
}
