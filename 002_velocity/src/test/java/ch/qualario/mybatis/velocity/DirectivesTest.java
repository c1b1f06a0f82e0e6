/*
 * Checks the custom directives by running scripts through the mybatis-velocity language driver and
 * comparing the resulting SQL. bind builds a fresh Configuration on each call with Velocity as the
 * default language, creates a SqlSource from the script, and binds the parameter. sql collapses
 * whitespace so that expected strings ignore the script's line layout.
 */
package ch.qualario.mybatis.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.Test;
import org.mybatis.scripting.velocity.VelocityLanguageDriver;

/**
 * Runs the directives under mybatis-velocity, registered by the test mybatis-velocity.properties.
 */
class DirectivesTest {

    private BoundSql bind(String script, Object parameter) {
        Configuration configuration = new Configuration();
        configuration.setDefaultScriptingLanguage(VelocityLanguageDriver.class);
        return configuration.getDefaultScriptingLanguageInstance()
                .createSqlSource(configuration, script, Object.class).getBoundSql(parameter);
    }

    private String sql(BoundSql boundSql) {
        return boundSql.getSql().replaceAll("\\s+", " ").trim();
    }

    @Test
    void ifNotNullKeepsOnlyTheSetPropertiesOfAStatementWrittenByVelocityScriptingPlugin() {
        String script = "insert into CUSTOMER\n"
                + "#trim(\"(\" \"\" \")\" \",\")\n"
                + "#ifnotnull($_parameter.name)\nNAME,\n#end\n"
                + "#ifnotnull($_parameter.created)\nCREATED,\n#end\n"
                + "#end\n"
                + "#trim(\"values (\" \"\" \")\" \",\")\n"
                + "#ifnotnull($_parameter.name)\n@{name,jdbcType=VARCHAR},\n#end\n"
                + "#ifnotnull($_parameter.created)\n@{created,jdbcType=TIMESTAMP},\n#end\n"
                + "#end";
        Map<String, Object> customer = new HashMap<>();
        customer.put("name", "Ann");
        // created is put in with a null value, so the key exists but ifnotnull still drops both
        // the CREATED column and its value. Only the name placeholder remains, which is why
        // exactly one parameter mapping is expected.
        customer.put("created", null);

        BoundSql boundSql = bind(script, customer);

        // The trim directive wrote its prefix and dropped the trailing comma after NAME, and
        // @{name} became a single ? placeholder. The spaces inside the parentheses come from the
        // whitespace collapsing in sql.
        assertEquals("insert into CUSTOMER ( NAME )values ( ? )", sql(boundSql));
        assertEquals("name", boundSql.getParameterMappings().stream()
                .map(mapping -> mapping.getProperty()).collect(Collectors.joining(",")));
    }

    @Test
    void columnAliasQualifiesAndAliasesEachColumn() {
        // Each listed column gets the table qualifier, plus an alias made from the prefix and the
        // column name.
        assertEquals("my_table.a AS t_a, my_table.b AS t_b",
                sql(bind("#columnalias(\"my_table\", \"t_\") a, b #end", null)));
    }

    @Test
    void columnAliasWithEmptyPrefixSkipsBlankPiecesAndWritesNoAlias() {
        // With an empty prefix no AS clause is written, and the blank piece after the trailing
        // comma produces nothing.
        assertEquals("select my_table.a, my_table.b from my_table",
                sql(bind("select #columnalias(\"my_table\", \"\")\n a,\n b,\n #end from my_table", null)));
    }
}
