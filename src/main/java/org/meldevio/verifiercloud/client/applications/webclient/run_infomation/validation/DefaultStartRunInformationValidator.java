/*
 * Checks a StartRunInformation against injected limits on time, memory and CPU cores, a set of
 * allowed revision patterns, a regex plus deny-list for configuration and specification names, and
 * a character and key=value rule for additional options. validate runs every check rather than
 * stopping at the first failure. Each failure is formatted, logged at INFO and appended as its own
 * line to one shared StringBuilder, and a flag records that a failure occurred. Only after all
 * checks have run does checkSecurityViaolation throw a single ValidationException carrying every
 * collected message.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.validation;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.validation.ValidationException;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevisionPattern;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class DefaultStartRunInformationValidator implements StartRunInformationValidator {

    /**
     * The matcher is static and reused for every option, so precomputed builds its faster lookup
     * form only once; for the option "a=b; c", retainFrom yields "; ".
     */
    private static final CharMatcher disallowedToolOptionsChars = CharMatcher.anyOf("<>&|; ").precomputed();
    /**
     * Splits on every '=' and trims each piece without dropping empty ones, so "k = v" gives
     * ["k","v"], "k=v=w" gives three tokens, "k=" gives ["k",""] (two tokens), and "kv" gives a
     * single token.
     */
    private static final Splitter optionSplitter = Splitter.on('=').trimResults();

    private final TimeInterval maxTimeLimitation;
    private final MemoryUnit maxMemoryLimitation;
    private final int maxCpuCoreLimitation;
    private final ImmutableSet<SvnRevisionPattern> allowedSvnRevisions;
    private final ImmutableSet<String> disallowedSpecAndConfig;
    private final Pattern configAndSpecPattern;
    private final Logger logger;

    @Inject
    public DefaultStartRunInformationValidator(
            @Named("timeLimitation") TimeInterval timeLimitation,
            @Named("memoryRequirementLimitation") MemoryUnit memoryLimitation,
            @Named("coresRequirementLimitation") int cpuCoreLimitation,
            @Named("allowedRevisionsAndBranches") ImmutableSet<SvnRevisionPattern> allowedSvnRevisions,
            @Named("disallowedSpecAndConfig") ImmutableSet<String> disallowedSpecAndConfig,
            @Named("configAndSpecPattern") String configAndSpecPattern,
            Logger logger) {

        this.maxTimeLimitation = checkNotNull(timeLimitation);
        this.maxMemoryLimitation = checkNotNull(memoryLimitation);
        // A primitive, so no null check applies, and no range check is made; with 0 here, any
        // given core count above zero is rejected.
        this.maxCpuCoreLimitation = cpuCoreLimitation;
        this.allowedSvnRevisions = checkNotNull(allowedSvnRevisions);
        this.disallowedSpecAndConfig = checkNotNull(disallowedSpecAndConfig);
        // The regex string is compiled once, here, so a malformed pattern fails while the
        // validator is being built rather than during validation.
        this.configAndSpecPattern = Pattern.compile(configAndSpecPattern);
        this.logger = checkNotNull(logger);
    }

    @Override
    public void validate(StartRunInformation startRunInformation) throws ValidationException {
        // Messages from every failed check are collected here, separated by newlines; the boolean
        // below, not the builder's length, decides whether validate throws.
        StringBuilder errorMessage = new StringBuilder();
        boolean securityViaolation = false;

        // Check if the timelimitation is smaller than the maximum
        // time limitatione.
        TimeInterval givenTimeLimitation = startRunInformation.getLimitations().getTimeLimit();
        // The time limit is read directly rather than as an Optional, so unlike memory and cores
        // there is no separate branch for a missing value.
        if (givenTimeLimitation.isGreater(maxTimeLimitation)) {
            logAndAddToErrorMessages(errorMessage, "The time limiations %s is greater than the defined maximum time limitation %s.", givenTimeLimitation, maxTimeLimitation);
            securityViaolation = true;
        }

        // Check if the memory limitation is smaller than the maximum
        // memory limitation.
        Optional<MemoryUnit> givenMemeoryLimitation = startRunInformation.getLimitations().getMemoryLimit();
        // An absent memory limit counts as a violation, so every accepted run must state one.
        if (!givenMemeoryLimitation.isPresent()) {
            logAndAddToErrorMessages(errorMessage, "No memory limitation is given.");
            securityViaolation = true;
        } else if (givenMemeoryLimitation.get().isGreaterThan(maxMemoryLimitation)) {
            logAndAddToErrorMessages(errorMessage, "The memory limiations %s is greater than the defined maximum memory limitation %s.", givenMemeoryLimitation.get(), maxMemoryLimitation);
            securityViaolation = true;
        }

        // Check if the cpu core limitation is smaller than the maximum
        // cpu core limitation.
        Optional<Integer> givenCoreLimitation = startRunInformation.getLimitations().getProcessorLimit();
        if (!givenCoreLimitation.isPresent()) {
            logAndAddToErrorMessages(errorMessage, "No cpu core limitation is given.");
            securityViaolation = true;
        } else if (givenCoreLimitation.get() > maxCpuCoreLimitation) {
            logAndAddToErrorMessages(errorMessage, "The cpu core limiations %s is greater than the defined maximum cpu core limitation %s.", givenCoreLimitation.get(), maxCpuCoreLimitation);
            securityViaolation = true;
        }

        // Check that the revision and branch is a allowed revision and branch.
        final SvnRevision svnRevision = startRunInformation.getSvnRevision();
        // The set is first queried directly with the revision; only if that finds nothing are the
        // patterns tried one by one through matches.
        if (!allowedSvnRevisions.contains(svnRevision)) {
            FluentIterable<SvnRevisionPattern> patterns = FluentIterable.from(allowedSvnRevisions);
            // anyMatch stops at the first pattern that matches; if the allowed set is empty, it
            // returns false and every revision is rejected.
            boolean allowed = patterns.anyMatch(new Predicate<SvnRevisionPattern>() {

                @Override
                public boolean apply(SvnRevisionPattern pattern) {
                    return pattern.matches(svnRevision);
                }
            });

            if (!allowed) {
                logAndAddToErrorMessages(errorMessage, "%s is not an allowed svn revision.", svnRevision);
                securityViaolation = true;
            }
        }

        // Check that the specified configuration matches to the allowed configuration pattern.
        Optional<String> config = startRunInformation.getConfiguration();
        // An absent configuration passes; a present one must match the whole regex (matches, not
        // find) and must not be on the deny-list. For example, with pattern "[a-z]+", "abc" passes
        // but "abc.x" fails.
        if (config.isPresent() && (!configAndSpecPattern.matcher(config.get()).matches() || disallowedSpecAndConfig.contains(config.get()))) {
            logAndAddToErrorMessages(errorMessage, "%s: disallowed configuration.", config.get());
            securityViaolation = true;
        }

        // Check that the specified specification matches to the allowed configuration pattern.
        Optional<String> spec = startRunInformation.getSpecification();
        // The specification uses the same regex and the same deny-list as the configuration.
        if (spec.isPresent() && (!configAndSpecPattern.matcher(spec.get()).matches() || disallowedSpecAndConfig.contains(spec.get()))) {
            logAndAddToErrorMessages(errorMessage, "%s: disallowed specification.", spec.get());
            securityViaolation = true;
        }

        // Check that all options doesn't contain <>; |& whitespace characters.
        // And that all options could splitted in at least two parts (<key>=<value>) by a '=' character.
        Set<String> additionalOptions = startRunInformation.getAdditionalOptions();
        // Both checks run for each option, so a single option can add two messages; an empty set
        // skips the loop.
        for (String option : additionalOptions) {
            String illegalCharacters = disallowedToolOptionsChars.retainFrom(option);
            if (!illegalCharacters.isEmpty()) {
                logAndAddToErrorMessages(errorMessage, "Option '%s' contains disallowed characters '%s'", option, illegalCharacters);
                securityViaolation = true;
            }

            // Each option is split here even if the character check above already failed it.
            List<String> tokens = optionSplitter.splitToList(option);
            // <key>=<value>
            if (tokens.size() < 2) {
                logAndAddToErrorMessages(errorMessage, "%s has invalid tokens size. It does not match <key>=<value>.", option);
                securityViaolation = true;
            }
        }

        // This must run after every check so that the exception carries all of the collected
        // messages.
        checkSecurityViaolation(securityViaolation, errorMessage);
    }

    private void checkSecurityViaolation(boolean securityViaolation,
            StringBuilder errorMessage) throws ValidationException {
        if (securityViaolation) {
            // Each branch that sets the flag also appends a message, so the builder cannot be
            // empty here; if that pairing is broken, checkState throws IllegalStateException
            // instead.
            checkState(errorMessage.length() > 0);
            throw new ValidationException(errorMessage.toString());
        }
    }

    /**
     * The message is a String.format pattern, while option text is passed only as args, so a '%'
     * inside an option prints literally; logging through "%s" keeps the formatted text from being
     * parsed as a pattern a second time.
     */
    private void logAndAddToErrorMessages(StringBuilder errorMessageBuilder, String message, Object... args) {
        String formattedErrorMessage = String.format(message, args);
        logger.logf(Level.INFO, "%s", formattedErrorMessage);
        // A newline goes only between messages, so the final text has no leading or trailing
        // separator.
        if (errorMessageBuilder.length() > 0) {
            errorMessageBuilder.append('\n');
        }
        errorMessageBuilder.append(formattedErrorMessage);
    }
}
