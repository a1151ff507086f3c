/*
 * Stand-in for the C front end of the CPAchecker verifier, the host program that VerifierCloud
 * runs: reads a C program and finds the calls of a function in it.
 */
package standin.frontend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CSource {

  /** The program text with comments and string literals blanked out; line breaks are kept. */
  private final String code;

  private CSource(String code) {
    this.code = code;
  }

  public static CSource read(Path file) throws IOException {
    return new CSource(blankCommentsAndStrings(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
  }

  public int lineCount() {
    return code.split("\n", -1).length;
  }

  /** Line numbers (from 1) of the calls of the function; its declarations and definitions are no calls. */
  public List<Integer> callsOf(String function) {
    List<Integer> lines = new ArrayList<>();
    Matcher m = Pattern.compile("\\b" + Pattern.quote(function) + "\\s*\\(").matcher(code);
    while (m.find()) {
      String before = code.substring(0, m.start()).trim();
      Matcher word = Pattern.compile("(\\w+)$").matcher(before);
      boolean afterType = word.find() && !word.group(1).equals("return") && !word.group(1).equals("else");
      if (!afterType && !before.endsWith("*")) {
        lines.add(1 + (int) code.substring(0, m.start()).chars().filter(c -> c == '\n').count());
      }
    }
    return lines;
  }

  private static String blankCommentsAndStrings(String text) {
    StringBuilder out = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int end;
      if (text.startsWith("//", i)) {
        end = text.indexOf('\n', i);
      } else if (text.startsWith("/*", i)) {
        end = text.indexOf("*/", i + 2);
        end = end < 0 ? -1 : end + 2;
      } else if (c == '"' || c == '\'') {
        end = i + 1;
        while (end < text.length() && text.charAt(end) != c && text.charAt(end) != '\n') {
          end += text.charAt(end) == '\\' ? 2 : 1;
        }
        end = Math.min(end + 1, text.length());
      } else {
        out.append(c);
        i++;
        continue;
      }
      if (end < 0) {
        end = text.length();
      }
      for (; i < end; i++) {
        out.append(text.charAt(i) == '\n' ? '\n' : ' ');
      }
    }
    return out.toString();
  }
}
