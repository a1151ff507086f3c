/*
 * Accepts a string exactly when `Pattern.compile` succeeds, so "a[b" fails; the compiled pattern
 * is discarded.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexPatternConstraint implements Predicate<String> {

    @Override
    public boolean apply(String input) {
        // A null pattern throws `NullPointerException` instead of returning false.
        Preconditions.checkNotNull(input);
        try {
            Pattern.compile(input);
            return true;
        }
        catch (PatternSyntaxException e) {
            return false;
        }
    }

}
