/*
 * Merges a regenerated Java source into the existing file on disk so that hand-written members
 * survive regeneration. isMergeSupported returning true lets the generator hand mergeJavaFile the
 * new source, the existing file and the javadoc tags that mark generated members. The existing
 * unit is parsed, stripped of members whose comment contains a tag, filled with every member of
 * the new unit, and printed back as the text to write. Only the first type of each unit takes
 * part. Read and parse failures surface as a ShellException naming the file.
 */
package ch.qualario.mybatis.merger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.mybatis.generator.exception.ShellException;
import org.mybatis.generator.internal.DefaultShellCallback;

import com.github.javaparser.ParseProblemException;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;

/**
 * Shell callback that merges a regenerated Java file into the existing one instead of overwriting
 * it. The overwrite flag still applies to the files that are not merged.
 */
public class MergeSupportedCallback extends DefaultShellCallback {

    public MergeSupportedCallback(boolean overwrite) {
        super(overwrite);
    }

    @Override
    public boolean isMergeSupported() {
        return true;
    }

    /**
     * Drops from the existing file the members whose Javadoc carries one of the javadoc tags, then
     * adds the members of the new file. Hand-written members, imports and interfaces stay; the
     * imports, super-interfaces and super class of the new file are added where missing.
     */
    @Override
    public String mergeJavaFile(String newFileSource, File existingFile, String[] javadocTags,
                                String fileEncoding) throws ShellException {
        try {
            CompilationUnit newUnit = StaticJavaParser.parse(newFileSource);
            // A null encoding falls back to the platform default charset rather than failing.
            CompilationUnit existingUnit = StaticJavaParser.parse(existingFile,
                    fileEncoding == null ? Charset.defaultCharset() : Charset.forName(fileEncoding));

            // Imports are carried over first, so the members moved in below can still use the
            // types they name.
            newUnit.getImports().forEach(existingUnit::addImport);

            // Only the first top-level type of each unit is merged; any further types in the new
            // source are not copied.
            TypeDeclaration<?> newType = newUnit.getType(0);
            TypeDeclaration<?> existingType = existingUnit.getType(0);

            // Removal runs before the new members are added, so the tag check only sees members
            // that were already in the existing file; members with no comment, or whose comment
            // has no tag, stay.
            existingType.getMembers().removeIf(member -> isGenerated(member, javadocTags));
            // The loop walks a copy so that moving each member into the existing type cannot
            // disturb the list being iterated.
            for (BodyDeclaration<?> member : new ArrayList<>(newType.getMembers())) {
                existingType.addMember(member);
            }

            if (newType instanceof ClassOrInterfaceDeclaration
                    && existingType instanceof ClassOrInterfaceDeclaration) {
                ClassOrInterfaceDeclaration newClass = (ClassOrInterfaceDeclaration) newType;
                ClassOrInterfaceDeclaration existingClass = (ClassOrInterfaceDeclaration) existingType;
                // contains compares type nodes, so an interface already named is not added twice.
                // For example, existing "implements Cloneable" and new "Cloneable, Serializable"
                // give "Cloneable, Serializable". clone leaves the new unit's node where it is.
                for (ClassOrInterfaceType type : newClass.getImplementedTypes()) {
                    if (!existingClass.getImplementedTypes().contains(type)) {
                        existingClass.addImplementedType(type.clone());
                    }
                }
                // A class has one super class: it is only added when the existing class has none.
                for (ClassOrInterfaceType type : newClass.getExtendedTypes()) {
                    // For an interface, every missing extended type is added, since an interface
                    // may extend several.
                    if (!existingClass.getExtendedTypes().contains(type)
                            && (existingClass.isInterface() || existingClass.getExtendedTypes().isEmpty())) {
                        existingClass.addExtendedType(type.clone());
                    }
                }
            }
            return existingUnit.toString();
        } catch (IOException | ParseProblemException e) {
            throw new ShellException("Cannot merge " + existingFile + ": " + e.getMessage(), e);
        }
    }

    /**
     * A member counts as generated only if it has a comment whose text contains one of the tags.
     * With no comment, or an empty tag array, anyMatch or orElse gives false and the member is
     * kept.
     */
    private boolean isGenerated(BodyDeclaration<?> member, String[] javadocTags) {
        return member.getComment()
                .map(comment -> Arrays.stream(javadocTags).anyMatch(comment.getContent()::contains))
                .orElse(false);
    }
}
