/*
 * Predicate that accepts a map only when it holds at least one entry; a null map throws.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints;

import com.google.common.base.Predicate;

import java.util.Map;

public class MapNotEmptyConstraint implements Predicate<Map<?, ?>> {

    @Override
    public boolean apply(Map<?, ?> input) {
        return !input.isEmpty();
    }

}
