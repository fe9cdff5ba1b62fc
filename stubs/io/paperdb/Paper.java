// Small replacement for the io.paperdb storage library, which no registry serves: Paper.book()
// keeps one file per key under the app's files dir, serialized by Kryo.
package io.paperdb;

import android.content.Context;

import java.io.File;

public class Paper {

    private static File dir;

    public static void init(Context context) {
        dir = new File(context.getApplicationContext().getFilesDir(), "io.paperdb");
    }

    public static Book book() {
        return new Book(dir);
    }
}
