/*
 * Defines a Velocity block directive named ifnotnull that renders its body only when its single
 * argument evaluates to a non-null value. Velocity uses getName to bind the #ifnotnull keyword,
 * getType to learn that the directive has a body closed by #end, and render for each occurrence.
 */
package ch.qualario.mybatis.velocity;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * Directive rendering its body only when its argument is not null, e.g.
 * <pre>
 * #ifnotnull($_parameter.name)
 *     NAME = @{name},
 * #end
 * </pre>
 * This is what VelocityScriptingPlugin writes for an &lt;if test="name != null"&gt; element.
 */
public class IfNotNullDirective extends Directive {
    @Override
    public String getName() {
        return "ifnotnull";
    }

    @Override
    public int getType() {
        return BLOCK;
    }

    @Override
    public boolean render(final InternalContextAdapter context, final Writer writer, final Node node)
            throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        // The argument sits at child position 0, the body block is the last child.
        if (node.jjtGetChild(0).value(context) != null) {
            // Only null suppresses the body, so false, zero or an empty string still render it.
            node.jjtGetChild(node.jjtGetNumChildren() - 1).render(context, writer);
        }
        return true;
    }
}
