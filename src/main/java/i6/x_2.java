package i6;

import java.io.IOException;

import okhttp3.Call;

/** okhttp3.Call as the R8-named client hands it out; holds the real call. */
public final class x_2 {
    public final Call call;

    public x_2(Call call) { this.call = call; }

    /** execute() */
    public e0_2 e() throws IOException { return new e0_2(call.execute()); }
}
