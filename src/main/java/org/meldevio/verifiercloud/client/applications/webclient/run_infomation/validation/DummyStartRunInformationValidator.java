/*
 * Accepts every StartRunInformation without checking anything; each call to validate only
 * increments a counter that getValidationCounter reports.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.validation;

import javax.validation.ValidationException;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;

public class DummyStartRunInformationValidator implements StartRunInformationValidator {
    private int validationCounter = 0;

    @Override
    public void validate(StartRunInformation startRunInformation) throws ValidationException {
        // Only count the call
        validationCounter++;
    }

    public int getValidationCounter() {
        return validationCounter;
    }
}
