/*
 * Contract for checking a StartRunInformation: validate returns normally when the run is
 * acceptable and signals rejection by throwing ValidationException.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.validation;

import javax.validation.ValidationException;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;

public interface StartRunInformationValidator {

    void validate(StartRunInformation startRunInformation) throws ValidationException;

}
