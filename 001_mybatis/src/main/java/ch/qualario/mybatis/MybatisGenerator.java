/*
 * Command-line entry that reads a MyBatis Generator XML configuration file, optionally replaces
 * the text PROJECT_PATH with a project root, parses the result and runs the generator. Arguments
 * are positional: configuration file, optional project root, and an optional overwrite flag handed
 * to MergeSupportedCallback.
 */
package ch.qualario.mybatis;

import ch.qualario.mybatis.merger.MergeSupportedCallback;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.Configuration;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

public class MybatisGenerator {

    public static void main(String... args) throws Exception {

        if (args.length < 1) {
            System.err.println("Usage : fichier de projet, répertoire racine du projet, overwrite(true|false)");
            return;
        }

        List<String> warnings = new ArrayList<String>();
        // With fewer than three arguments, overwrite defaults to true; otherwise only the exact
        // string "true" enables it, so "TRUE" or "yes" give false.
        boolean overwrite = args.length < 3 ? true : "true".equals(args[2]);

        System.out.println("Configuration file : " + args[0]);
        System.out.println("Project path : " + (args.length < 2 ? "Not defined" : args[1]));
        System.out.println("Overwrite behavior : " + overwrite);

        String configString;
        try (FileInputStream configStream = new FileInputStream(args[0])) {
            configString = IOUtils.toString(configStream);
        }

        if (args.length >= 2) {
            // replaceAll treats backslashes in the replacement as escapes, so each one is doubled
            // first; for example, C:\proj is passed as C:\\proj and lands in the text as C:\proj.
            configString = configString.replaceAll("PROJECT_PATH", args[1].replace("\\", "\\\\"));
        }

        System.out.println(configString);

        ConfigurationParser cp = new ConfigurationParser(warnings);
        // The edited configuration is re-encoded as UTF-8 so the parser reads the substituted
        // text, not the file on disk.
        Configuration config = cp
                .parseConfiguration(new ByteArrayInputStream(configString.getBytes("UTF-8")));
        DefaultShellCallback callback = new MergeSupportedCallback(overwrite);

        MyBatisGenerator myBatisGenerator = new MyBatisGenerator(config, callback, warnings);
        // A null argument means no progress callback; warnings gathered during parsing and
        // generation go into the same list.
        myBatisGenerator.generate(null);

    }
}
