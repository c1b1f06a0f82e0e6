/*
 * Exercises MybatisGenerator end to end: each case copies the example schema into a temporary
 * project root, runs main with a configuration path and that root, and inspects the files written
 * under example/shop. The shared run in generateExample serves the read-only checks. Tests that
 * edit files or the configuration take their own TempDir, so they cannot disturb the shared
 * output. read decodes as UTF-8, and count tallies literal occurrences, which is how duplicates
 * left by a merge would show up.
 */
package ch.qualario.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the generator on the example configuration, as a user does, into a temporary project root.
 */
class MybatisGeneratorTest {

    /**
     * Static, so one directory serves the whole class and the example is generated only once,
     * before all tests.
     */
    @TempDir
    static Path root;

    static Path shop;

    @BeforeAll
    static void generateExample() throws Exception {
        shop = generate(root);
    }

    static Path generate(Path projectRoot) throws Exception {
        return generate(projectRoot, "../example/generatorConfig.xml");
    }

    /**
     * Files.copy throws when the target already exists, so a given root can go through this method
     * only once; a second run must call main directly. The relative "../example" paths require the
     * working directory to be the module directory.
     */
    static Path generate(Path projectRoot, String config) throws Exception {
        Files.createDirectories(projectRoot.resolve("example"));
        Files.copy(Paths.get("../example/schema.sql"), projectRoot.resolve("example/schema.sql"));
        MybatisGenerator.main(config, projectRoot.toString());
        return projectRoot.resolve("example/shop");
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Pattern.quote makes the part literal, and the limit -1 keeps trailing empty pieces, so
     * pieces minus one equals occurrences even at the end. For example, "a,b," split on "," gives
     * three pieces, so the count is 2.
     */
    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void writesModelMapperAndXml() {
        for (String file : new String[] {"model/Customer.java", "model/Orders.java",
                "mapper/CustomerMapper.java", "mapper/CustomerMapper.xml", "mapper/OrdersMapper.xml"}) {
            assertTrue(Files.isRegularFile(shop.resolve(file)), file);
        }
    }

    @Test
    void withoutArgumentPrintsUsageOnly() throws Exception {
        // System.err is swapped for a buffer and restored in finally, so a failing main cannot
        // leave later tests writing into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            MybatisGenerator.main();
        } finally {
            System.setErr(err);
        }
        assertTrue(buffer.toString().startsWith("Usage"));
    }

    @Test
    void secondRunKeepsHandWrittenMembers(@TempDir Path projectRoot) throws Exception {
        Path customer = generate(projectRoot).resolve("model/Customer.java");
        // Simulates hand work: an import added after java.util.List, and a describe method
        // inserted before the final closing brace, which "\\}\\s*$" matches together with trailing
        // whitespace.
        String handWritten = read(customer)
                .replace("import java.util.List;", "import java.util.List;\nimport java.util.Objects;")
                .replaceFirst("\\}\\s*$", "    public String describe() {\n"
                        + "        return Objects.toString(name);\n    }\n}\n");
        Files.write(customer, handWritten.getBytes(StandardCharsets.UTF_8));

        // main is called directly because generate would copy schema.sql onto an existing target
        // and throw.
        MybatisGenerator.main("../example/generatorConfig.xml", projectRoot.toString());

        String merged = read(customer);
        // Each count of one shows that the hand-written parts survive and the regenerated members
        // replace the old ones instead of being duplicated; the implements check shows the
        // interfaces kept through the merge.
        assertEquals(1, count(merged, "public String describe()"));
        assertEquals(1, count(merged, "import java.util.Objects;"));
        assertEquals(1, count(merged, "public String getName()"));
        assertEquals(1, count(merged, "public void addOrder(Orders orders)"));
        assertTrue(merged.contains("implements Cloneable, Serializable"));
    }

    @Test
    void dateColumnsGiveLocalDateTime() throws Exception {
        String customer = read(shop.resolve("model/Customer.java"));
        assertTrue(customer.contains("private LocalDateTime birthDate;"));
        assertTrue(customer.contains("private LocalDateTime created;"));
        assertTrue(customer.contains("private Integer referrerId;"));
    }

    @Test
    void associationAndCollectionsInResultMapAndModel() throws Exception {
        String xml = read(shop.resolve("mapper/CustomerMapper.xml"));
        int association = xml.indexOf("<association column=\"referrer_id\" fetchType=\"lazy\" property=\"referrer\" "
                + "select=\"shop.mapper.CustomerMapper.selectByPrimaryKey\" />");
        int orders = xml.indexOf("<collection column=\"id\" fetchType=\"lazy\" property=\"orders\" "
                + "select=\"shop.mapper.OrdersMapper.selectByCustomerId\" />");
        // Not lazy: no fetchType
        int referrals = xml.indexOf("<collection column=\"id\" property=\"referrals\" "
                + "select=\"shop.mapper.CustomerMapper.selectByReferrerId\" />");
        // indexOf gives -1 when a text is missing, so requiring association > 0 and rising
        // positions proves all three are present, in the order association, orders, referrals.
        assertTrue(association > 0 && orders > association && referrals > orders, xml);
        // All three must also sit before the first closing resultMap tag.
        assertTrue(referrals < xml.indexOf("</resultMap>"));

        String customer = read(shop.resolve("model/Customer.java"));
        assertTrue(customer.contains("protected Customer referrer;"));
        assertTrue(customer.contains("public Customer getReferrer()"));
        assertTrue(customer.contains("public void setReferrer(Customer referrer)"));
        assertTrue(customer.contains("protected List<Orders> orders;"));
        assertTrue(customer.contains("protected List<Orders> removedOrders = new ArrayList<Orders>();"));
        // Singular from the property, without its trailing "s"
        assertTrue(customer.contains("public void addOrder(Orders orders)"));
        assertTrue(customer.contains("public void removeOrder(Orders orders)"));
        assertTrue(customer.contains("public void removeAllOrders()"));
        // Singular given in the key
        assertTrue(customer.contains("public void addReferee(Customer customer)"));
        assertTrue(customer.contains("public List<Customer> getRemovedReferrals()"));
    }

    @Test
    void qualifiedJavaTypeAndUpdateByExample(@TempDir Path projectRoot) throws Exception {
        // The configuration is edited as text. The Orders type becomes the qualified
        // shop.sales.Orders, and only the first enableUpdateByExample flag is switched on.
        String config = read(Paths.get("../example/generatorConfig.xml"))
                .replace(":Orders:true", ":shop.sales.Orders:true")
                .replaceFirst("enableUpdateByExample=\"false\"", "enableUpdateByExample=\"true\"");
        Files.write(projectRoot.resolve("config.xml"), config.getBytes(StandardCharsets.UTF_8));
        Path generated = generate(projectRoot, projectRoot.resolve("config.xml").toString());
        assertTrue(read(generated.resolve("model/Customer.java"))
                .contains("public void addOrder(shop.sales.Orders orders)"));
        String xml = read(generated.resolve("mapper/CustomerMapper.xml"));
        // The by-example XML must contain both the null check on the record's property and the
        // check on the whole parameter.
        assertTrue(xml.contains("#ifnotnull($_parameter.record.name)"));
        assertTrue(xml.contains("#ifnotnull($_parameter)\n"));
    }

    @Test
    void modelImplementsConfiguredInterfaces() throws Exception {
        String customer = read(shop.resolve("model/Customer.java"));
        assertTrue(customer.contains("import java.io.Serializable;"));
        assertTrue(customer.contains("public class Customer implements Cloneable, Serializable {"));
        assertTrue(read(shop.resolve("model/Orders.java")).contains("public class Orders {"));
    }

    @Test
    void mapperXmlIsWrittenForVelocity() throws Exception {
        String xml = read(shop.resolve("mapper/CustomerMapper.xml"));
        // The expected text fixes line breaks and four-space indentation exactly, so any change in
        // how the XML is written fails here.
        assertTrue(xml.contains("#trim(\"(\" \"\" \")\" \",\")\n    #ifnotnull($_parameter.id)\n    ID,\n    #end"));
        assertTrue(xml.contains("#mset()\n    #ifnotnull($_parameter.name)\n    NAME = @{name,jdbcType=VARCHAR},\n    #end"));
        // No MyBatis XML dynamic elements or #{ placeholders may remain, because parameters are
        // written as @{...} for Velocity.
        assertFalse(xml.contains("<if ") || xml.contains("<set>") || xml.contains("<trim ") || xml.contains("#{"));
    }
}
