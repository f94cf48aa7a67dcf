package io.indoorlocation.core;

public final class R {

}
