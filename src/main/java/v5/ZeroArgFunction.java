package v5;

import kotlin.jvm.functions.Function0;

/** kotlin.jvm.functions.Function0 under the decompiled name. */
public interface ZeroArgFunction extends Function0<Object> {
}
