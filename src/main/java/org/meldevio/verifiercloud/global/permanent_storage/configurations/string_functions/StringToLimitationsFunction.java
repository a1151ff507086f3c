/*
 * Parses a parenthesised triple of time, memory and core limits into `Limitations`. The time limit
 * is mandatory. Memory and cores go through `Optional` wrappers, and their presence decides which
 * builder setters run. `toString` writes the same triple form, delegating each field to the same
 * three shared static functions.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;

import java.util.List;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class StringToLimitationsFunction implements StringFunction<Limitations> {

    private static StringToTimeIntervalFunction timeIntervalFunction = new StringToTimeIntervalFunction();
    private static StringToOptionalFunction<MemoryUnit> memoryUnitFunction = new StringToOptionalFunction<>(new StringToMemoryUnitFunction());
    private static StringToOptionalFunction<Integer> coreFunction = new StringToOptionalFunction<>(new StringToIntegerFunction());

    @Override
    public Limitations fromString(String input) throws InvalidOptionException {
        // Only the first and last characters are checked, so "x,y,z" without parentheses is
        // rejected while any text wrapped in them passes this test.
        if (input.startsWith("(") && input.endsWith(")")) {
            // Each token has spaces and parentheses stripped from both ends, so "( x , y , z )"
            // gives "x", "y", "z". Empty tokens are dropped after trimming, so "(x,,z)" yields two
            // tokens and "()" none.
            Splitter splitter = Splitter.on(',').omitEmptyStrings().trimResults(CharMatcher.anyOf(" ()"));
            List<String> tokens = splitter.splitToList(input);
            // Exactly three tokens are required; this also catches an empty middle field removed
            // by the splitter.
            if (tokens.size() != 3) {
                throw new InvalidOptionException("Limitations string musst be a triple. Given is: " + input + ".");
            }
            TimeInterval timeLimit = timeIntervalFunction.fromString(tokens.get(0));
            Optional<MemoryUnit> memoryLimit = memoryUnitFunction.fromString(tokens.get(1));
            Optional<Integer> coreLimit = coreFunction.fromString(tokens.get(2));
            // The builder starts from the time limit; memory and core limits are set only when
            // their `Optional` is present.
            LimitationsBuilder limitBuilder = LimitationsBuilder.from(timeLimit);
            if (memoryLimit.isPresent()) {
                limitBuilder.setMemoryLimit(memoryLimit.get());
            }
            if (coreLimit.isPresent()) {
                limitBuilder.setCoreLimit(coreLimit.get());
            }
            return limitBuilder.build();
        }
        else {
            throw new InvalidOptionException("Limitations string musst be a tupple. Given is: " + input + ".");
        }
    }

    @Override
    public String toString(Limitations input) {
        // The fields are written without spaces, so a round trip depends on each helper function
        // parsing its own output.
        return "("
               + timeIntervalFunction.toString(input.getTimeLimit()) + ","
               + memoryUnitFunction.toString(input.getMemoryLimit()) + ","
               + coreFunction.toString(input.getProcessorLimit())
               + ")";
    }

}
