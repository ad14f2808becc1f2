package nl.sellavik.test.data.functions;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeFunctions implements FunctionSet {

    @JosfFunction(name = "dateTime", description = "The current date and time in the given format, e.g. ${dateTime(yyyy-MM-dd HH:mm)}")
    public static String dateTime(String format) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(format));
    }
}
