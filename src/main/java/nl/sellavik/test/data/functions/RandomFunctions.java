package nl.sellavik.test.data.functions;

import org.iban4j.CountryCode;
import org.iban4j.Iban;

public class RandomFunctions implements FunctionSet {

    @JosfFunction(name = "random.finance.iban", description = "A random valid Dutch IBAN, e.g. ${random.finance.iban()}")
    public static String iban() {
        return Iban.random(CountryCode.NL).toString();
    }
}
