/*
 * Base type for speech listeners. listen, stopListening and shutdown are empty defaults that a
 * subclass overrides, and replaceNumbers gives subclasses a shared way to turn a spoken number
 * word at the end of a phrase into digits before matching commands.
 */
package com.ixvolix.android.services.listen;

public abstract class ListenService {
    /**
     * BuiltinListenService declares its own TAG, which hides this one inside that class.
     */
    protected static final String TAG = "ListenService";

    public void listen() {

    }

    public void stopListening() {

    }

    public void shutdown() {

    }

    /**
     * Replace number words at the end of the text with digits
     * @param text  String
     * @return      String
     */
    protected String replaceNumbers(String text) {
        // Replace single digit numbers
        text = text
                .replaceAll("^(.* )?one$", "$11")
                .replaceAll("^(.* )?(two|to)$", "$12")
                .replaceAll("^(.* )?three$", "$13")
                .replaceAll("^(.* )?(four|for)$", "$14")
                .replaceAll("^(.* )?(five|by)$", "$15")
                .replaceAll("^(.* )?(six|sex|sucks)$", "$16")
                .replaceAll("^(.* )?seven$", "$17")
                .replaceAll("^(.* )?(eight|it)$", "$18")
                .replaceAll("^(.* )?(nine|island|sign)$", "$19");
        // Replace double digit numbers
        text = text
                .replaceAll("^(.* )?ten$", "$110")
                .replaceAll("^(.* )?eleven$", "$111")
                .replaceAll("^(.* )?twelve$", "$112")
                .replaceAll("^(.* )?thirteen$", "$113")
                .replaceAll("^(.* )?fourteen$", "$114")
                .replaceAll("^(.* )?fifteen$", "$115")
                .replaceAll("^(.* )?sixteen$", "$116")
                .replaceAll("^(.* )?seventeen$", "$117")
                .replaceAll("^(.* )?eighteen$", "$118")
                .replaceAll("^(.* )?nineteen$", "$119")
                .replaceAll("^(.* )?twenty$", "$120")
                .replaceAll("^(.* )?twenty (\\d)$", "$12$2")
                .replaceAll("^(.* )?thirty$", "$130")
                .replaceAll("^(.* )?thirty (\\d)$", "$13$2")
                .replaceAll("^(.* )?forty$", "$140")
                .replaceAll("^(.* )?forty (\\d)$", "$14$2")
                .replaceAll("^(.* )?fifty$", "$150")
                .replaceAll("^(.* )?fifty (\\d)$", "$15$2")
                .replaceAll("^(.* )?sixty$", "$160")
                .replaceAll("^(.* )?sixty (\\d)$", "$16$2")
                .replaceAll("^(.* )?seventy$", "$170")
                .replaceAll("^(.* )?seventy (\\d)$", "$17$2")
                .replaceAll("^(.* )?eighty$", "$180")
                .replaceAll("^(.* )?eighty (\\d)$", "$18$2")
                .replaceAll("^(.* )?ninety$", "$190")
                .replaceAll("^(.* )?ninety (\\d)$", "$19$2")
                .replaceAll("null(.*)$", "$1");

        // Only the trailing number words change; everything before them is kept. For "go to step
        // twenty five", the single-digit rules first turn "five" into "5", giving "go to step
        // twenty 5", and the tens rule then makes it "go to step 25". Single digits run first so
        // that the tens rules can see a digit. Sound-alike words are converted too, so a trailing
        // "it" becomes "8" and "for" becomes "4". The last rule deletes a literal "null" and keeps
        // what follows it.
        return text;
    }
}
