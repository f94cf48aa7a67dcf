// Stand-in for the Mapbox Maps SDK class of this name: a small expression tree (operator and
// arguments) that prints as JSON; nothing evaluates it here.
package com.mapbox.mapboxsdk.style.expressions;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each factory builds one node from an operator and its arguments, with step and match flattening
 * their stops into input and output pairs. toString prints the tree as a JSON-style array and
 * quotes strings without escaping them.
 */
public class Expression {

    // null for a literal, whose only argument is its value
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(String value) {
        return new Expression(null, value);
    }

    public static Expression literal(Number value) {
        return new Expression(null, value);
    }

    public static Expression color(int color) {
        return new Expression("rgba", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    // ["step", input, default, in1, out1, ...]
    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        List<Object> args = new ArrayList<>(Arrays.asList(input, defaultOutput));
        for (Stop stop : stops) {
            args.add(stop.input);
            args.add(stop.output);
        }
        return new Expression("step", args.toArray());
    }

    // ["match", input, in1, out1, ..., default]
    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        List<Object> args = new ArrayList<>();
        args.add(input);
        for (Stop stop : stops) {
            args.add(stop.input);
            args.add(stop.output);
        }
        args.add(defaultOutput);
        return new Expression("match", args.toArray());
    }

    @Override
    public String toString() {
        if (operator == null) {
            return format(arguments[0]);
        }
        StringBuilder s = new StringBuilder("[").append(format(operator));
        for (Object argument : arguments) {
            s.append(", ").append(format(argument));
        }
        return s.append("]").toString();
    }

    private static String format(Object value) {
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }

    public static class Stop {

        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
