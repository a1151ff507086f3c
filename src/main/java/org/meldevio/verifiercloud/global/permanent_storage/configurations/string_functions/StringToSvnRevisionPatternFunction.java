/*
 * Parses svn revision specifications into SvnRevisionPattern variants by splitting on ':' with
 * trimmed pieces. One token is a tag name. Two tokens are a branch and a revision: "HEAD" in any
 * case selects the branch head, "*" selects all revisions of the branch, "*:N-HEAD" selects all
 * branches from revision N, and a number selects one branch revision. Printing delegates to the
 * pattern's toString.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.AllRevisionsSvnBranchPattern;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.AllSvnBranches;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchAndRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevisionPattern;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnTag;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToSvnRevisionPatternFunction implements StringFunction<SvnRevisionPattern> {

  private static final Splitter SPLITTER = Splitter.on(':').trimResults();
  private static final Splitter ALL_BRANCHES_SPLITTER = Splitter.on('-').trimResults();
  /**
   * Matched against the whole input, so the branch part must be "*", as in "*:1200-HEAD". Empty
   * digits match but are rejected as an invalid revision.
   */
  private static final Pattern ALL_BRANCHES = Pattern.compile("\\*:[0-9]*-HEAD");

  private final StringToIntegerFunction intFunc = new StringToIntegerFunction();

  @Override
  public SvnRevisionPattern fromString(String input) throws InvalidOptionException {
    // Splitting "" yields one empty token, so without this check it would become a tag with an
    // empty name.
    if (input.isEmpty()) {
      throw new InvalidOptionException("Empty svn revision string.");
    }
    List<String> tokens = SPLITTER.splitToList(input);
    // For example, "release-1" contains no ':' and becomes SvnTag("release-1").
    if (tokens.size() == 1) {
      String tagName = tokens.get(0);
      return new SvnTag(tagName);
    } else if (tokens.size() == 2) {
      String branchName = tokens.get(0);
      String revisionString = tokens.get(1);
      // For example, "trunk:head" gives SvnBranchHead("trunk").
      if (revisionString.equalsIgnoreCase("HEAD")) {
        return new SvnBranchHead(branchName);
      } else if (revisionString.equals("*")) {
        return new AllRevisionsSvnBranchPattern(branchName);
      } else if (ALL_BRANCHES.matcher(input).matches()) {
        List<String> revisionTokens = ALL_BRANCHES_SPLITTER.splitToList(revisionString);
        // The pattern allows exactly one '-', so the split always yields two tokens.
        assert revisionTokens.size() == 2;
        int revisionNumber = intFunc.fromString(revisionTokens.get(0));
        return new AllSvnBranches(revisionNumber);
      } else {
        // A non-numeric revision throws InvalidOptionException.
        int revisionNumber = intFunc.fromString(revisionString);
        return new SvnBranchAndRevision(branchName, revisionNumber);
      }
    } else {
      // For example, "a:b:c" splits into three tokens.
      throw new InvalidOptionException("Invalid number of tokens in svn revision representation.");
    }
  }

  @Override
  public String toString(SvnRevisionPattern input) {
    return input.toString();
  }
}
