/*
 * Tests Page.main end to end: each test writes .html pages into a JUnit temporary folder, runs
 * main with a time file and a folder path while capturing standard output, and reads the Java that
 * main writes into a gen folder beside each page. The expected strings define the generated form.
 * Literal HTML becomes out.print or out.println calls, [[ ]] sections become code or printed
 * expressions, and nested blocks are indented four spaces per level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Missing parent folders are created first so pages can go into nested paths such as
     * sub/page.html; the file is returned so callers can chain setLastModified on it.
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF8"));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF8");
    }

    // Runs Page.main and returns what it printed.
    static String run(String... args) {
        // System.out is swapped for an in-memory buffer and restored in finally, so console output
        // still works for later tests even when main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Page.main(args);
        } finally {
            System.setOut(old);
        }
        return printed.toString();
    }

    // Compiles one page in a fresh folder and returns its Java.
    String compile(String html) throws IOException {
        File dir = tmp.newFolder();
        write(new File(dir, "p.html"), html);
        // The file "none" under the temporary root is never created, so the page always counts as
        // changed and is compiled.
        run(new File(tmp.getRoot(), "none").getPath(), dir.getPath());
        return read(new File(dir, "gen/p.java"));
    }

    @Test
    public void compilesEveryPageUnderADottedFolderAndItsSubfolders() throws IOException {
        File site = new File(tmp.getRoot(), "my.site");
        write(new File(site, "index.html"), "<p>[[ name ]]</p>\n");
        write(new File(site, "sub/page.html"), "[[ x ]]\n");

        // The time file is missing, so every page counts as changed.
        String printed = run(new File(tmp.getRoot(), "none").getPath(), site.getPath());

        File index = new File(site, "gen/index.java");
        File page = new File(site, "sub/gen/page.java");
        // Text followed by a section is printed with print, and text or a section that ends a line
        // uses println, so "[[ x ]]\n" becomes out.println(x).
        assertEquals("out.print(\"<p>\");\nout.print(name);\nout.println(\"</p>\");\n", read(index));
        assertEquals("out.println(x);\n", read(page));
        assertTrue(printed.contains(index.getPath() + "\n"));
        assertTrue(printed.contains(page.getPath() + "\n"));
    }

    @Test
    public void pageWithoutSectionLeavesNoJavaFile() throws IOException {
        File dir = tmp.newFolder();
        write(new File(dir, "plain.html"), "<p>no section</p>\n");

        run(new File(tmp.getRoot(), "none").getPath(), dir.getPath());

        assertFalse(new File(dir, "gen/plain.java").exists());
    }

    @Test
    public void compilesOnlyPagesChangedSinceTheTimeFile() throws IOException {
        File dir = tmp.newFolder();
        File stamp = write(new File(tmp.getRoot(), "stamp"), "");
        long time = stamp.lastModified();
        // The pages are dated 10 seconds on either side of the stamp's modification time, so only
        // new.html is newer than the stamp.
        write(new File(dir, "old.html"), "[[ a ]]\n").setLastModified(time - 10000);
        write(new File(dir, "sub/new.html"), "[[ b ]]\n").setLastModified(time + 10000);
        // Writing new.html updated the sub folder's time, so it is set back before the stamp;
        // new.html must still compile, which shows an old folder time does not hide newer pages.
        new File(dir, "sub").setLastModified(time - 10000);

        run(stamp.getPath(), dir.getPath());

        assertFalse(new File(dir, "gen/old.java").exists());
        assertEquals("out.println(b);\n", read(new File(dir, "sub/gen/new.java")));
    }

    @Test
    public void printsUsageWithFewerThanTwoArguments() {
        assertEquals("Usage: Page [time] [path]\n"
                + "Where [time] is a file against which you compare to see which files have changed since the last compile"
                + " and [path] is the path to the folder containing your .html pages.\n", run("stamp"));
    }

    @Test
    public void refusesAPathThatIsNotAFolder() throws IOException {
        File file = write(new File(tmp.getRoot(), "p.html"), "[[ x ]]\n");

        assertEquals("Path '" + file.getPath() + "' needs to be a directory.\n", run("none", file.getPath()));
        // A rejected path must leave nothing behind, not even an empty gen folder.
        assertFalse(new File(tmp.getRoot(), "gen").exists());
    }

    @Test
    public void sectionsShareLinesSpanLinesAndQuotesAndBackslashesAreEscaped() throws IOException {
        // Quotes and backslashes are escaped inside the Java literals, and é passes through
        // unchanged. In the multi-line section the comment and declaration are copied as
        // statements, and only the last line, notify, is printed.
        assertEquals("out.print(\"<a href=\\\"x\\\">\");\n"
                + "out.print(a);\n"
                + "out.print(\" \\\\ é \");\n"
                + "out.print(b);\n"
                + "out.println(\"</a>\");\n"
                + "// note\n"
                + "int notify = 1;\n"
                + "out.print(notify);\n"
                + "out.println(\"<br>\");\n",
                compile("<a href=\"x\">[[ a ]] \\ é [[ b ]]</a>\n[[ // note\nint notify = 1;\nnotify ]]<br>\n"));
    }

    @Test
    public void blocksIndentAndElseStandsOneLevelOut() throws IOException {
        // A section ending in { opens a level and } closes one, while "} else {" closes and
        // reopens one, so it sits at the outer level. The plain text "none" is printed as a
        // string.
        assertEquals("if (ok) {\n"
                + "    for (int i = 0; i < 2; i++) {\n"
                + "        out.println(i);\n"
                + "    }\n"
                + "} else {\n"
                + "    out.println(\"none\");\n"
                + "}\n",
                compile("[[ if (ok) { ]]\n[[ for (int i = 0; i < 2; i++) { ]]\n[[ i ]]\n[[ } ]]\n[[ } else { ]]\nnone\n[[ } ]]\n"));
    }
}
