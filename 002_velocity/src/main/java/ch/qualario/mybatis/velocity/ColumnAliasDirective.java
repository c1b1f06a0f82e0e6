/*
 * Provides a Velocity block directive that turns the comma-separated column list rendered from its
 * body into table-qualified, aliased SQL select items. render evaluates up to two leading
 * arguments against the context, table name then alias prefix. It then renders the nested block
 * into a string and passes all three to translate, whose result replaces the block in the output.
 */
package ch.qualario.mybatis.velocity;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.ASTBlock;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * Directive for generating aliases for SQL columns, e.g.
 * <pre>
 * #columnalias("my_table", "t_")
 *     customer_id, 
 *     first_name, last_name
 * #end
 * </pre>
 * results in:  
 * <pre>
 *     my_table.customer_id AS t_customer_id, 
 *     my_table.first_name AS t_first_name, 
 *     my_table.last_name AS t_last_name
 * </pre>
 *
 */
public class ColumnAliasDirective extends Directive {
    @Override
    public String getName() {
        return "columnalias";
    }

    @Override
    public int getType() {
        return BLOCK;
    }

    @Override
    public boolean render(final InternalContextAdapter context, final Writer writer, final Node node)
            throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        String body = null;
        String table = null;
        String prefix = null;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            if (node.jjtGetChild(i) == null) {
                continue;
            }
            if (node.jjtGetChild(i) instanceof ASTBlock) {
                final StringWriter stringWriter = new StringWriter();
                // Rendering the block with the live context resolves variables and nested
                // directives in the column list before it is split.
                node.jjtGetChild(i).render(context, stringWriter);
                body = stringWriter.toString();
                // Block is rendered last
                break;
            } else if (i == 0) {
                // String.valueOf turns a null argument value into the text "null", so table is
                // non-null once this child exists.
                table = String.valueOf(node.jjtGetChild(i).value(context));
            } else if (i == 1) {
                prefix = String.valueOf(node.jjtGetChild(i).value(context));
            } else {
                // Ignore other parameters
                break;
            }
        }
        writer.write(translate(body, table, prefix));
        return true;
    }

    private String translate(final String body, final String table, final String prefix) {
        if (body == null || body.length() == 0) {
            return body;
        }
        // Only when neither argument was given is the body returned untouched, with its original
        // spacing and line breaks.
        if (table != null || prefix != null) {
            final StringBuilder buffer = new StringBuilder();
            final String tablePrefix = table != null && table.length() > 0 //
                    ? table + "."
                    : "";
            final String columnPrefix = prefix != null && prefix.length() > 0 ? prefix : "";
            // For body " a,\n ,b " with table "t" and prefix "x_", this yields "t.a AS x_a, t.b AS
            // x_b". Pieces are trimmed, blank pieces are dropped, and line breaks are lost.
            for (final String column : body.split(",")) {
                final String trimmed = column.trim();
                if (trimmed.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(tablePrefix).append(trimmed);
                    // An empty prefix still qualifies the column but emits no alias.
                    if (columnPrefix.length() > 0) {
                        buffer.append(" AS ").append(columnPrefix).append(trimmed);
                    }
                }
            }
            return buffer.toString();
        }
        return body;
    }
}
