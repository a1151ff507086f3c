/*
 * Checked exception with no extra fields, visible only within this package.
 */
package org.meldevio.verifiercloud.worker.run;

class RunAbortedException extends Exception {

    private static final long serialVersionUID = 3300682690826085640L;

}
