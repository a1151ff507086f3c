/*
 * Accepts a string exactly when `FileUtils.getPathMatcherFromGlobPattern` builds a matcher without
 * throwing `IllegalArgumentException` or `UnsupportedOperationException`; the matcher itself is
 * discarded.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import org.meldevio.verifiercloud.global.util.FileUtils;

public class GlobPatternConstraint implements Predicate<String> {

    @Override
    public boolean apply(String input) {
        // A null pattern throws rather than returning false.
        Preconditions.checkNotNull(input);
        try {
            FileUtils.getPathMatcherFromGlobPattern(input);
            return true;
        }
        catch (IllegalArgumentException | UnsupportedOperationException e) {
            return false;
        }
    }

}
