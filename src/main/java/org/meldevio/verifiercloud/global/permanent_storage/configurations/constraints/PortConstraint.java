/*
 * Accepts ports 1 to 65535 inclusive, so 0 and 65536 fail; a null input throws on unboxing.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints;

import com.google.common.base.Predicate;

public class PortConstraint implements Predicate<Integer> {

    @Override
    public boolean apply(Integer input) {
        return 1 <= input && input <= 65535;
    }

}
