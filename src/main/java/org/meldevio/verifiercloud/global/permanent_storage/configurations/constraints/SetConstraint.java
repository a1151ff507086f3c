/*
 * Lifts an element predicate to whole sets: a set passes only if each element passes. Elements are
 * checked in iteration order, and the check stops at the first failing element.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Set;

public class SetConstraint<T> implements Predicate<Set<T>> {

    private Predicate<T> elementConstraint;

    public SetConstraint(Predicate<T> elementConstraint) {
        this.elementConstraint = Preconditions.checkNotNull(elementConstraint);
    }

    @Override
    public boolean apply(Set<T> input) {
        // An empty set passes; a null set throws when iterated.
        for (T element : input) {
            if (!elementConstraint.apply(element)) {
                return false;
            }
        }
        return true;
    }

}
