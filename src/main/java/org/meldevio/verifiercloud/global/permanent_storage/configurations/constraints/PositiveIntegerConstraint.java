/*
 * Accepts integers above zero, so 0 and negatives fail; a null input throws on unboxing.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints;

import com.google.common.base.Predicate;

public class PositiveIntegerConstraint implements Predicate<Integer> {

    @Override
    public boolean apply(Integer input) {
        return input > 0;
    }

}
