/*
 * Stand-in for the CPAchecker verifier, the host program that VerifierCloud runs. It takes the
 * options of scripts/cpa.sh (-<configuration>, -spec, -setprop, -outputpath; others such as -heap
 * or -secureMode are accepted and not used), reads the input programs and reports a property
 * violation (FALSE) when they call an error function that the specification names, else TRUE.
 * It writes Statistics.txt and, for FALSE, Counterexample.1.txt into the output directory.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.frontend.CSource;

public final class Verifier {

  private static final Pattern ERROR_CALL = Pattern.compile("call\\((\\w+)\\(\\)\\)");
  private static final Set<String> OPTIONS_WITH_VALUE =
      Set.of("-spec", "-setprop", "-config", "-outputpath", "-heap", "-timelimit", "-stack");

  public static void main(String[] args) throws IOException {
    Path home = Paths.get(System.getProperty("standin.home", "."));
    Path configFile = home.resolve("config/default.properties");
    List<String> specs = new ArrayList<>();
    Map<String, String> setprops = new LinkedHashMap<>();
    List<Path> programs = new ArrayList<>();
    String outputPath = "output";
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (OPTIONS_WITH_VALUE.contains(arg) && i + 1 < args.length) {
        String value = args[++i];
        if (arg.equals("-spec")) {
          specs.add(value);
        } else if (arg.equals("-setprop")) {
          String[] keyValue = value.split("=", 2);
          setprops.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "");
        } else if (arg.equals("-config")) {
          configFile = Paths.get(value);
        } else if (arg.equals("-outputpath")) {
          outputPath = value;
        }
      } else if (arg.startsWith("-")) {
        Path named = home.resolve("config").resolve(arg.substring(1) + ".properties");
        if (Files.isRegularFile(named)) {
          configFile = named;
        }
      } else {
        programs.add(Paths.get(arg));
      }
    }
    if (programs.isEmpty()) {
      fail("No input program given.");
    }
    if (!Files.isRegularFile(configFile)) {
      fail("Configuration file " + configFile + " does not exist.");
    }
    Properties config = new Properties();
    try (InputStream in = Files.newInputStream(configFile)) {
      config.load(in);
    }
    config.putAll(setprops);
    if (specs.isEmpty()) {
      specs.add(configFile.getParent().resolve(config.getProperty("specification", "")).toString());
    }

    Set<String> errorFunctions = new LinkedHashSet<>();
    for (String spec : specs) {
      Path specFile = Paths.get(spec);
      if (!Files.isRegularFile(specFile)) {
        specFile = home.resolve("config/specification").resolve(spec + ".spc");
      }
      if (!Files.isRegularFile(specFile)) {
        fail("Specification " + spec + " does not exist.");
      }
      // Only call(name()) patterns are taken from the specification files and the rest is ignored,
      // whereas CPAchecker runs the whole specification automaton.
      Matcher m = ERROR_CALL.matcher(new String(Files.readAllBytes(specFile), StandardCharsets.UTF_8));
      while (m.find()) {
        errorFunctions.add(m.group(1));
      }
    }

    int lines = 0;
    String violated = null;
    StringBuilder counterexample = new StringBuilder();
    for (Path program : programs) {
      if (!Files.isRegularFile(program)) {
        fail("Parsing failed: input program " + program + " does not exist.");
      }
      CSource source = CSource.read(program);
      lines += source.lineCount();
      for (String function : errorFunctions) {
        // Any textual call of a named error function counts as a violation, reachable or not, and
        // the first such function is reported; CPAchecker reports FALSE only for a call its
        // analysis finds reachable.
        for (int line : source.callsOf(function)) {
          violated = violated == null ? function : violated;
          counterexample.append(program).append(':').append(line).append(": call of ").append(function).append('\n');
        }
      }
    }

    Path outputDir = Paths.get(config.getProperty("output.path", outputPath));
    Files.createDirectories(outputDir);
    String revision = Verifier.class.getPackage().getImplementationVersion();
    System.out.printf("CPAchecker stand-in (revision %s), %s%n%n", revision,
        config.getProperty("analysis.name", configFile.getFileName().toString()));
    if (violated != null) {
      System.out.printf("Verification result: FALSE. Property violation (unreach-call: %s) found by chosen configuration.%n",
          violated);
      Files.write(outputDir.resolve("Counterexample.1.txt"), counterexample.toString().getBytes(StandardCharsets.UTF_8));
    } else {
      System.out.println("Verification result: TRUE. No property violation found by chosen configuration.");
    }
    System.out.printf("More details about the verification run can be found in the directory \"%s\".%n", outputDir);
    String statistics = String.format("Configuration: %s%nSpecification: %s%nProgram files: %d%nLines of code: %d%n"
        + "Error functions: %s%nError calls found: %d%nProperties set: %s%n", configFile, specs, programs.size(), lines,
        errorFunctions, counterexample.toString().split("\n", -1).length - 1, setprops);
    Files.write(outputDir.resolve("Statistics.txt"), statistics.getBytes(StandardCharsets.UTF_8));
  }

  private static void fail(String message) {
    System.err.println("Error: " + message);
    System.exit(1);
  }
}
