/*
 * Generator plugin that reads association and collection definitions from table configuration
 * properties and adds them to generated output. ForeignKeyConfiguration.readConfiguration parses
 * keys such as "association:prop" or "collection:prop[:singular]" with values
 * "column:select:javaType:lazy", and returns the entries sorted with associations first, then by
 * property name. sqlMapDocumentGenerated appends a matching child element to the first element
 * under the mapper root. The model hooks call generateAssociations and then generateCollections.
 * These add a field with accessors for each association, and for each collection a list, a list of
 * removed items and add/remove/removeAll methods. The configuration is parsed again on every hook
 * call, and nothing is cached between hooks.
 */
package ch.qualario.mybatis.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.JavaVisibility;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;
import org.mybatis.generator.api.dom.xml.Attribute;
import org.mybatis.generator.api.dom.xml.Document;
import org.mybatis.generator.api.dom.xml.XmlElement;

public class AssociationCollectionPlugin extends PluginAdapter {

    /**
     * Always returns true, so the plugin runs without requiring any plugin properties.
     */
    public boolean validate(List<String> warnings) {
        return true;
    }

    @Override
    public boolean sqlMapDocumentGenerated(Document document, IntrospectedTable introspectedTable) {

        // Assumes the root's first child is the result map; every generated association or
        // collection element is appended inside it.
        XmlElement resultMapElement = (XmlElement) document.getRootElement().getElements().get(0);

        System.out.println("Looking for associations and collections");

        for (ForeignKeyConfiguration foreignKey : ForeignKeyConfiguration
                .readConfiguration(introspectedTable)) {

            // The enum constant name, lowercased, gives the element name: "association" or
            // "collection". These are the MyBatis result-map child tags.
            XmlElement newElement = new XmlElement(foreignKey.getType().name().toLowerCase());
            newElement.addAttribute(new Attribute("property", foreignKey.getProperty()));
            newElement.addAttribute(new Attribute("column", foreignKey.getColumn()));
            newElement.addAttribute(new Attribute("select", foreignKey.getSelect()));

            // fetchType is written only for lazy entries; for eager ones the attribute is left out
            // entirely.
            if (foreignKey.isLazy()) {
                newElement.addAttribute(new Attribute("fetchType", "lazy"));
            }

            resultMapElement.addElement(newElement);

        }

        // Returning true keeps the modified document so the generator writes it out.
        return true;
    }

    @Override
    public boolean modelBaseRecordClassGenerated(TopLevelClass topLevelClass,
                                                 IntrospectedTable introspectedTable) {

        List<IntrospectedColumn> introspectedColumns;

        // When BLOB columns get their own class, the base record is handed only the non-BLOB
        // columns; otherwise it gets all columns.
        if (introspectedTable.getRules().generateRecordWithBLOBsClass()) {
            introspectedColumns = introspectedTable.getNonBLOBColumns();
        } else {
            introspectedColumns = introspectedTable.getAllColumns();
        }

        generateAssociations(topLevelClass, introspectedColumns, introspectedTable);
        generateCollections(topLevelClass, introspectedColumns, introspectedTable);

        return true;
    }

    /**
     * The primary-key class also receives the association and collection members, so a table that
     * generates both classes gets them in each.
     */
    @Override
    public boolean modelPrimaryKeyClassGenerated(TopLevelClass topLevelClass,
                                                 IntrospectedTable introspectedTable) {
        generateAssociations(topLevelClass, introspectedTable.getPrimaryKeyColumns(), introspectedTable);
        generateCollections(topLevelClass, introspectedTable.getPrimaryKeyColumns(), introspectedTable);
        return true;
    }

    @Override
    public boolean modelRecordWithBLOBsClassGenerated(TopLevelClass topLevelClass,
                                                      IntrospectedTable introspectedTable) {
        generateAssociations(topLevelClass, introspectedTable.getAllColumns(), introspectedTable);
        generateCollections(topLevelClass, introspectedTable.getAllColumns(), introspectedTable);
        return true;
    }

    /**
     * For each ASSOCIATION entry, adds a public getter, a public setter and a protected field, all
     * typed by the entry's javaType. For example, property "customer" with type model.Customer
     * yields getCustomer(), setCustomer(customer) and a field named customer.
     */
    protected void generateAssociations(TopLevelClass topLevelClass,
                                        List<IntrospectedColumn> introspectedColumns, IntrospectedTable introspectedTable) {

        for (ForeignKeyConfiguration foreignKey : ForeignKeyConfiguration
                .readConfiguration(introspectedTable)) {

            if (foreignKey.getType() == ForeignKeyType.ASSOCIATION) {

                // getter
                Method method = new Method();
                method.setVisibility(JavaVisibility.PUBLIC);
                method.setReturnType(new FullyQualifiedJavaType(foreignKey.getJavaType()));
                // Only the first character is upper-cased, so "customer" gives getCustomer; an
                // empty property makes substring(0, 1) throw.
                method.setName("get" + foreignKey.getProperty().substring(0, 1).toUpperCase()
                        + foreignKey.getProperty().substring(1, foreignKey.getProperty().length()));
                method.addBodyLine("return " + foreignKey.getProperty() + ";");
                topLevelClass.addMethod(method);

                // The comment generator is called after the method has been added to the class; it
                // acts on the same Method object, so the comment still ends up on the added
                // method.
                context.getCommentGenerator().addGeneralMethodComment(method, introspectedTable);

                // setter
                method = new Method();
                method.setVisibility(JavaVisibility.PUBLIC);
                method.setName("set" + foreignKey.getProperty().substring(0, 1).toUpperCase()
                        + foreignKey.getProperty().substring(1, foreignKey.getProperty().length()));
                method.addParameter(new Parameter(new FullyQualifiedJavaType(foreignKey.getJavaType()),
                        foreignKey.getProperty()));
                method.addBodyLine("this." + foreignKey.getProperty() + " = " + foreignKey.getProperty()
                        + ";");
                topLevelClass.addMethod(method);

                context.getCommentGenerator().addGeneralMethodComment(method, introspectedTable);

                // attribut
                Field field = new Field();
                field.setVisibility(JavaVisibility.PROTECTED);
                field.setName(foreignKey.getProperty());
                field.setType(new FullyQualifiedJavaType(foreignKey.getJavaType()));
                topLevelClass.addField(field);

                context.getCommentGenerator().addFieldComment(field, introspectedTable);

            }

        }
    }

    /**
     * For each COLLECTION entry, generates a lazily created list, a second list that tracks
     * removed items, and add/remove/removeAll methods. The removed list lets callers see which
     * elements were taken out since loading.
     */
    protected void generateCollections(TopLevelClass topLevelClass,
                                       List<IntrospectedColumn> introspectedColumns, IntrospectedTable introspectedTable) {

        for (ForeignKeyConfiguration foreignKey : ForeignKeyConfiguration
                .readConfiguration(introspectedTable)) {

            if (foreignKey.getType() == ForeignKeyType.COLLECTION) {

                // The capitalized property feeds every generated name below; for example, "orders"
                // gives "Orders", getOrders and getRemovedOrders.
                String propertyCamelCase = foreignKey.getProperty().substring(0, 1).toUpperCase()
                        + foreignKey.getProperty().substring(1, foreignKey.getProperty().length());

                // getter
                Method method = new Method();
                method.setVisibility(JavaVisibility.PUBLIC);
                method.setReturnType(new FullyQualifiedJavaType("List<" + foreignKey.getJavaType() + ">"));
                method.setName("get" + propertyCamelCase);
                // The generated getter creates an empty ArrayList on first access, so callers of
                // get<Property>() never see null even when MyBatis left the field unset.
                method.addBodyLine("if (" + foreignKey.getProperty() + "==null){");
                method.addBodyLine(foreignKey.getProperty() + " = new ArrayList<" + foreignKey.getJavaType()
                        + ">();");
                method.addBodyLine("}");
                method.addBodyLine("return " + foreignKey.getProperty() + ";");
                topLevelClass.addMethod(method);

                context.getCommentGenerator().addGeneralMethodComment(method, introspectedTable);

                // attribut
                Field field = new Field();
                field.setVisibility(JavaVisibility.PROTECTED);
                field.setName(foreignKey.getProperty());
                field.setType(new FullyQualifiedJavaType("List<" + foreignKey.getJavaType() + ">"));
                topLevelClass.addField(field);

                context.getCommentGenerator().addFieldComment(field, introspectedTable);

                // getter removed
                method = new Method();
                method.setVisibility(JavaVisibility.PUBLIC);
                method.setReturnType(new FullyQualifiedJavaType("List<" + foreignKey.getJavaType() + ">"));
                method.setName("getRemoved" + propertyCamelCase);
                method.addBodyLine("return removed" + propertyCamelCase + ";");
                topLevelClass.addMethod(method);

                context.getCommentGenerator().addGeneralMethodComment(method, introspectedTable);

                // attribut removed
                field = new Field();
                field.setVisibility(JavaVisibility.PROTECTED);
                field.setName("removed" + propertyCamelCase);
                field.setType(new FullyQualifiedJavaType("List<" + foreignKey.getJavaType() + ">"));
                field.setInitializationString("new ArrayList<" + foreignKey.getJavaType() + ">();");
                topLevelClass.addField(field);

                context.getCommentGenerator().addFieldComment(field, introspectedTable);

                // add/remove
                String parameterName = new FullyQualifiedJavaType(foreignKey.getJavaType()).getShortName()
                        .toLowerCase();
                // With no singular name configured (null or empty), one trailing "s" is stripped
                // from the capitalized property, so "Orders" gives "Order". A configured singular
                // such as "child" is only capitalized, giving "Child".
                String singularProperty = (foreignKey.getSingularProperty() == null
                        || foreignKey.getSingularProperty().equals("")) ? (propertyCamelCase.endsWith("s")
                        ? propertyCamelCase.substring(0, propertyCamelCase.length() - 1) : propertyCamelCase)
                        : foreignKey.getSingularProperty().substring(0, 1).toUpperCase()
                        + foreignKey.getSingularProperty().substring(1,
                        foreignKey.getSingularProperty().length());

                // add
                method = new Method();
                method.setVisibility(JavaVisibility.PUBLIC);
                method.setName("add" + singularProperty);
                method.addParameter(new Parameter(new FullyQualifiedJavaType(foreignKey.getJavaType()),
                        parameterName));
                // The generated add first asserts a non-null argument. If the same instance
                // (compared with ==) is in the removed list, it moves back to the live list.
                // Otherwise it is appended only when that instance is not already live, so adding
                // it twice leaves one copy.
                method.addBodyLine("Assert.notNull(" + parameterName + ");");

                // si l'instance a été supprimée de la liste on la remet, sinon
                // on l'ajoute à
                // la liste
                method.addBodyLine(foreignKey.getJavaType() + " deleted = null;");
                method.addBodyLine("for (" + foreignKey.getJavaType() + " current : getRemoved"
                        + propertyCamelCase + "()) {");
                method.addBodyLine("if (current==" + parameterName + "){ deleted = current; }");
                method.addBodyLine("}");
                method.addBodyLine("if (deleted!=null) {");
                method.addBodyLine("getRemoved" + propertyCamelCase + "().remove(deleted);");
                method.addBodyLine("get" + propertyCamelCase + "().add(deleted);");
                method.addBodyLine("} else {");
                method.addBodyLine(foreignKey.getJavaType() + " updated = null;");
                method.addBodyLine("for (" + foreignKey.getJavaType() + " current : get" + propertyCamelCase
                        + "()) {");
                method.addBodyLine("if (current==" + parameterName + "){ updated = current; }");
                method.addBodyLine("}");
                method.addBodyLine("if (updated==null) {");
                method.addBodyLine("get" + propertyCamelCase + "().add(" + parameterName + ");");
                method.addBodyLine("}");
                method.addBodyLine("}");

                topLevelClass.addMethod(method);
                // Writes the generated add body lines to standard error during generation.
                System.err.println(method.getBodyLines());
                context.getCommentGenerator().addGeneralMethodComment(method, introspectedTable);

                // remove
                method = new Method();
                method.setVisibility(JavaVisibility.PUBLIC);
                method.setName("remove" + singularProperty);
                method.addParameter(new Parameter(new FullyQualifiedJavaType(foreignKey.getJavaType()),
                        parameterName));

                // The generated remove uses List.remove, which compares with equals rather than
                // the identity check used by add. The argument is recorded as removed only when
                // something was actually taken out.
                method.addBodyLine("Assert.notNull(" + parameterName + ");");
                method.addBodyLine("if (get" + propertyCamelCase + "().remove(" + parameterName + ")) {");
                method.addBodyLine("getRemoved" + propertyCamelCase + "().add(" + parameterName + ");");
                method.addBodyLine("}");

                topLevelClass.addMethod(method);

                context.getCommentGenerator().addGeneralMethodComment(method, introspectedTable);

                // remove all
                method = new Method();
                method.setVisibility(JavaVisibility.PUBLIC);
                method.setName("removeAll" + propertyCamelCase);
                method.addBodyLine(
                        "getRemoved" + propertyCamelCase + "().addAll(get" + propertyCamelCase + "());");
                method.addBodyLine("get" + propertyCamelCase + "().clear();");

                topLevelClass.addMethod(method);

                context.getCommentGenerator().addGeneralMethodComment(method, introspectedTable);

                // Imports are added for each collection entry; because the generated add and
                // remove call Spring's Assert, generated classes need Spring on the classpath.
                topLevelClass.addImportedType("org.springframework.util.Assert");
                topLevelClass.addImportedType("java.util.List");
                topLevelClass.addImportedType("java.util.ArrayList");
                topLevelClass.addImportedType("java.util.Optional");
            }
        }
    }

    /**
     * One parsed relation definition. The natural ordering places associations before collections
     * and then sorts by property name, which fixes the order of generated members and XML
     * elements.
     */
    public static class ForeignKeyConfiguration implements Comparable<ForeignKeyConfiguration> {

        protected ForeignKeyType type;
        protected String property;
        protected String column;
        protected String select;
        protected String javaType;
        protected boolean lazy = true;
        protected String singularProperty;

        public ForeignKeyConfiguration(ForeignKeyType type, String property, String singularProperty,
                                       String column, String select, String javaType, boolean lazy) {
            super();
            this.type = type;
            this.property = property;
            this.singularProperty = singularProperty;
            this.column = column;
            this.select = select;
            this.javaType = javaType;
            this.lazy = lazy;
        }

        public ForeignKeyType getType() {
            return type;
        }

        public String getProperty() {
            return property;
        }

        public String getColumn() {
            return column;
        }

        public String getSelect() {
            return select;
        }

        public boolean isLazy() {
            return lazy;
        }

        public String getJavaType() {
            return javaType;
        }

        public String getSingularProperty() {
            return singularProperty;
        }

        /**
         * Scans the table's configuration properties. For a key "collection:orders:order" with
         * value "customer_id:model.OrderMapper.selectByCustomer:model.Order:true", it yields a
         * lazy collection with property orders, singular order, column customer_id, that select id
         * and element type model.Order. A value with fewer than four colon-separated parts makes
         * the array access throw.
         */
        public static List<ForeignKeyConfiguration> readConfiguration(
                IntrospectedTable introspectedTable) {
            List<ForeignKeyConfiguration> foreignKeys = new ArrayList<ForeignKeyConfiguration>();
            for (Object key : introspectedTable.getTableConfiguration().getProperties().keySet()) {
                // Properties exposes keys as Object, hence the cast; a non-String key would throw
                // ClassCastException.
                String keyStr = (String) key;
                if (keyStr.startsWith("association")) {
                    String[] keys = keyStr.split(":");
                    String[] values = introspectedTable.getTableConfigurationProperty(keyStr).split(":");
                    // Associations ignore any third key part, so their singular name is always
                    // null; Boolean.parseBoolean treats anything other than "true" (any case) as
                    // eager.
                    foreignKeys.add(new ForeignKeyConfiguration(ForeignKeyType.ASSOCIATION, keys[1], null,
                            values[0], values[1], values[2], Boolean.parseBoolean(values[3])));
                } else if (keyStr.startsWith("collection")) {
                    String[] keys = keyStr.split(":");
                    String[] values = introspectedTable.getTableConfigurationProperty(keyStr).split(":");
                    foreignKeys.add(new ForeignKeyConfiguration(ForeignKeyType.COLLECTION, keys[1],
                            (keys.length > 2 ? keys[2] : null), values[0], values[1], values[2],
                            Boolean.parseBoolean(values[3])));
                }
            }
            // Property iteration order is unspecified, so sorting keeps the generated members and
            // XML elements in the same order between runs.
            Collections.sort(foreignKeys);
            return foreignKeys;
        }

        @Override
        public int compareTo(ForeignKeyConfiguration o) {
            // Entries of different types compare by type alone; two entries with the same type and
            // property name compare as equal.
            if (getType() != o.getType()) {
                return getType() == ForeignKeyType.ASSOCIATION ? -1 : 1;
            } else {
                return getProperty().compareTo(o.getProperty());
            }
        }
    }

    public enum ForeignKeyType {
        ASSOCIATION, COLLECTION
    }
}
