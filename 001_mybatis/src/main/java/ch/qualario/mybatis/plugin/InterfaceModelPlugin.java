/*
 * Reads the table property "interface", a comma-separated list of fully qualified type names, and
 * makes each generated base record class import and implement every listed type. Only the base
 * record hook is overridden, so primary-key and BLOB classes get no extra interfaces.
 */
package ch.qualario.mybatis.plugin;

import java.util.List;

import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.TopLevelClass;

public class InterfaceModelPlugin extends PluginAdapter {

    public boolean validate(List<String> warnings) {
        return true;
    }

    @Override
    public boolean modelBaseRecordClassGenerated(TopLevelClass topLevelClass,
                                                 IntrospectedTable introspectedTable) {
        String interfaceStr = introspectedTable.getTableConfigurationProperty("interface");

        if (interfaceStr != null) {
            // Parts are not trimmed, so a space after a comma stays in the type name.
            for (String interfaceEl : interfaceStr.split(",")) {
                FullyQualifiedJavaType type = new FullyQualifiedJavaType(interfaceEl);
                topLevelClass.addImportedType(type);
                topLevelClass.addSuperInterface(type);
            }
        }
        return true;
    }

}
