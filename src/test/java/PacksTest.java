/*
 * Reads each pack's questions, answer letters and four answer-slot files from the class path, and
 * checks that every file has the pack's line count from SIZES. It then solves each question and
 * checks that the slot named by its letter holds the result.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The question packs: each file as long as its pack, and the marked answer the right one. */
public class PacksTest {
    /**
     * Line counts for packs 1 to 5 in order; the 100 of pack 1 is the bound that BluetoothTest's
     * test d relies on.
     */
    private static final int[] SIZES = {330, 100, 150, 130, 200};

    private static List<String> lines(int pack, String file) throws Exception {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                PacksTest.class.getResourceAsStream("/pack" + pack + "/" + file), "UTF-8"));
        for (String line; (line = reader.readLine()) != null;) {
            lines.add(line);
        }
        return lines;
    }

    /** Works out "a + b = ?", "a - b = ?", "a x b = ?", "a / b = ?" and "(a + b) x c = ?". */
    private static int solve(String question) {
        // Brackets are removed first, so "(2 + 3) x 4 = ?" splits to 2, +, 3, x, 4, =, ? and
        // returns 20; without brackets t[3] is "=".
        String[] t = question.replace("(", "").replace(")", "").split(" ");
        int a = Integer.parseInt(t[0]), b = Integer.parseInt(t[2]);
        int value = t[1].equals("+") ? a + b : t[1].equals("-") ? a - b : t[1].equals("x") ? a * b : a / b;
        return t[3].equals("x") ? value * Integer.parseInt(t[4]) : value;
    }

    @Test
    public void everyPackHasItsSizeAndItsRightAnswers() throws Exception {
        String[] slots = {"ans-up1.txt", "ans-ri1.txt", "ans-do1.txt", "ans-le1.txt"};
        for (int pack = 1; pack <= 5; pack++) {
            List<String> questions = lines(pack, "quiz1.txt");
            List<String> letters = lines(pack, "answers1.txt");
            assertEquals(SIZES[pack - 1], questions.size());
            assertEquals(SIZES[pack - 1], letters.size());
            for (String slot : slots) {
                assertEquals(SIZES[pack - 1], lines(pack, slot).size());
            }
            for (int q = 0; q < questions.size(); q++) {
                // Letters A to D pick up, right, down and left, the same slot order as
                // Phone.answerKey.
                String right = lines(pack, slots[letters.get(q).charAt(0) - 'A']).get(q);
                assertEquals(questions.get(q), String.valueOf(solve(questions.get(q))), right);
            }
        }
    }
}
