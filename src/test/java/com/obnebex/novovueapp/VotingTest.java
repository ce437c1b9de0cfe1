package com.obnebex.novovueapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnebex.novovueapp.dialog.VotingDialog;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.voting.Question;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.rosuh.filepicker.config.FilePickerActivity;
import standin.StandIns;

/**
 * The poll jobs, run through FileExplorerActivity and VotingDialog against the stand-in
 * receiver. The app is Alice; Bob is the other user, moderator or participant. What Bob's app
 * would send or get on the app-system channel goes through {@link Peer}, registered as Bob.
 * Poll files are written by VotingDialog's own save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class VotingTest {

    /**
     * Only join sets this. Tests that call start alone leave it null, and tearDown then skips it.
     */
    private StandInSession session;
    private StandIns standIn;
    private Peer bob;
    private ActivityController<FileExplorerActivity> controller;
    private FileExplorerActivity activity;
    /**
     * Set by openVoting. It stays null when the latest dialog is not a VotingDialog, such as the
     * "not started yet" message.
     */
    private VotingDialog voting;
    private File poll;

    // ------------------------------------------------------------------ moderator (Alice)

    @Test
    public void theModeratorOpensAPollSetsTheAnswerAndStartsItAndTheParticipantGetsTheQuestion() throws Exception {
        // Alice is the moderator here, so the start toggle is hers to use.
        join(true);
        openVoting();
        openPoll(poll);

        ListView questions = (ListView) voting.findViewById(R.id.voting_sidebar_list);
        // Both questions written by start are listed. Row 1 is the open-ended one.
        assertEquals(2, questions.getAdapter().getCount());
        View row = questions.getAdapter().getView(1, null, questions);
        assertEquals("Q2", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("Draw a cat", ((TextView) row.findViewById(R.id.item_text)).getText().toString());

        // The second radio button is the one shown as "B".
        setCorrectAnswer(R.id.dialog_voting_answer_2);
        assertEquals(activity.getString(R.string.answer) + ": B",
                text(voting.findViewById(R.id.voting_question_answer)));

        voting.findViewById(R.id.voting_title_start_toggle).performClick();
        // The "start" that Bob receives carries the receiver's question_id. That id is then used
        // to fetch the question from the download server.
        JSONObject start = bob.await("start");
        JSONObject question = new JSONArray(get("voting/question?question_id=" + start.getString("question_id")))
                .getJSONObject(0);
        // num is the zero-based position in the poll, and type 3 is the value start saved for Q1.
        assertEquals(0, question.getInt("num"));
        assertEquals("Capital of France?", question.getString("subject"));
        assertEquals(3, question.getInt("type"));
    }

    @Test
    public void theModeratorSeesTheAnswersStatisticsAndSummaryAndRevealsTheCorrectAnswer() throws Exception {
        join(true);
        openVoting();
        openPoll(poll);
        setCorrectAnswer(R.id.dialog_voting_answer_2);
        startVote(0);

        // Bob chooses B (wire code 6): it arrives as a unicast reply.
        standIn.act("answer Bob {\"num\":0,\"user_name\":\"Bob\",\"answer\":6}");
        // Switches the dialog to the status view, where the answer counts are shown.
        voting.findViewById(R.id.voting_question_status).performClick();
        // chart_2 counts choice B, so Bob's single answer 6 shows there as "1".
        waitFor("Bob's choice", () -> "1".equals(text(voting.findViewById(R.id.voting_status_chart_2_num))));
        assertEquals("1 / 1", text(voting.findViewById(R.id.voting_status_pie_num)));

        // Reveal the correct answer while the vote runs: Bob is told B (6) is correct.
        voting.findViewById(R.id.voting_status_show_answer).performClick();
        // The "answer" field of the reveal is itself a JSON string, which is why it is parsed a
        // second time.
        JSONObject reveal = bob.await("answer");
        assertEquals("6", new JSONObject(reveal.getString("answer")).getString("correct"));
        stopVote();

        // The open-ended question: Bob posts his image and tells the moderator its reply id.
        voting.findViewById(R.id.voting_status_question).performClick();
        selectQuestion(1);
        startVote(1);
        // Bob's open-ended reply is posted straight to the download server as a URL-encoded form.
        // The response holds the reply_id that Bob then hands to Alice.
        String replyId = new JSONObject(post("voting/reply", "question_id=" + VotingDialog.questionId
                + "&client_name=Bob&answer=" + java.net.URLEncoder.encode(
                "{\"num\":1,\"user_name\":\"Bob\",\"answer\":\"" + jpegBase64(Color.RED) + "\"}", "UTF-8")))
                .getString("reply_id");
        // Sent only to Alice's user id. The open_reply tells her app which posted reply to fetch.
        bob.unicast(alice(), "{\"cmd\":\"open_reply\",\"question_id\":\"" + VotingDialog.questionId
                + "\",\"reply_id\":\"" + replyId + "\"}");
        voting.findViewById(R.id.voting_question_status).performClick();
        final GridView grid = (GridView) voting.findViewById(R.id.voting_status_grid);
        waitFor("Bob's image", () -> "1 / 1".equals(text(voting.findViewById(R.id.voting_status_pie_num))));
        assertEquals(View.VISIBLE, grid.getVisibility());
        @SuppressWarnings("unchecked")
        ArrayList<Object> bobsRow = (ArrayList<Object>) grid.getAdapter().getItem(0);
        assertEquals("Bob", bobsRow.get(0));
        // The picture is 40x30, so (20, 15) is its centre. The red and blue limits leave room for
        // JPEG colour error.
        int pixel = ((Bitmap) bobsRow.get(2)).getPixel(20, 15);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        // Stopping needs the one-second gap after the start, which stopVote sleeps for.
        stopVote();

        // Summary of both questions: everyone took part, one correct answer out of one shown.
        voting.findViewById(R.id.voting_sidebar_summary).performClick();
        assertEquals(View.VISIBLE, voting.findViewById(R.id.voting_summary).getVisibility());
        // Bob is the only other user and answered both questions, so participation reads 100%.
        assertEquals("100%", text(voting.findViewById(R.id.voting_summary_parti_pie_percent)));
        assertEquals("100%", text(voting.findViewById(R.id.voting_summary_answer_pie_percent)));
    }

    @Test
    public void theModeratorSavesAndSavesAsWithResultsAndClearsTheHistory() throws Exception {
        join(true);
        openVoting();
        openPoll(poll);
        startVote(0);
        // Bob answers 7, which the chart below counts under choice C.
        standIn.act("answer Bob {\"num\":0,\"user_name\":\"Bob\",\"answer\":7}");
        voting.findViewById(R.id.voting_question_status).performClick();
        waitFor("Bob's choice", () -> "1".equals(text(voting.findViewById(R.id.voting_status_chart_3_num))));
        stopVote();

        menu(R.id.save_voting_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_voting_save_menu_save).performClick();
        // The stored qid is 1-based, so "0" is the first question. Bob's answer of 7 is written as
        // given.
        assertEquals("[Bob:0:7]", answers(poll));

        menu(R.id.save_voting_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_voting_save_menu_save_as).performClick();
        Dialog saveAs = ShadowDialog.getLatestDialog();
        ((EditText) saveAs.findViewById(R.id.dialog_voting_menu_save_as_edit)).setText("quiz-results");
        saveAs.findViewById(R.id.dialog_yes).performClick();
        // Save as writes the typed name with ".db" appended, in the same folder as the open poll.
        assertEquals("[Bob:0:7]", answers(new File(poll.getParent(), "quiz-results.db")));

        menu(R.id.clear_history_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        // Clearing the history empties the status counts to "0 / 0".
        assertEquals("0 / 0", text(voting.findViewById(R.id.voting_status_pie_num)));
        menu(R.id.save_voting_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_voting_save_menu_save).performClick();
        // This save goes to quiz-results.db, the file that save as switched to, and finds no
        // answer rows left.
        assertEquals("[]", answers(new File(poll.getParent(), "quiz-results.db")));
    }

    @Test
    public void theModeratorExportsOnePdfPagePerQuestionAndTheSummary() throws Exception {
        // mAnswerList is static, so a row added before start is written by start's savePoll. The
        // row holds Bob, a stored answer of 127 and a red 40x30 picture.
        answerList().add(new ArrayList<Object>(Arrays.asList("Bob", 127, picture(Color.RED)))); // saved with the poll
        start();
        openVoting();
        openPoll(poll);
        // Created here so that the export has its output folder.
        new File(FileExplorerActivity.group_share_folder).mkdirs();

        menu(R.id.export_layout);
        // The question pages are drawn once their subject page has loaded and been laid out.
        frames();
        // Under Robolectric a WebView loads nothing by itself. Every page that has a client is
        // told its load finished and is given a pre-draw pass, which lets the export go on.
        ViewGroup root = (ViewGroup) voting.findViewById(R.id.root_layout);
        for (int i = 0; i < root.getChildCount(); i++) {
            for (WebView page : webViews(root.getChildAt(i), new ArrayList<WebView>())) {
                if (shadowOf(page).getWebViewClient() != null) {
                    shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
                    page.getViewTreeObserver().dispatchOnPreDraw(); // the loaded page is drawn
                }
            }
        }
        frames();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // Waits for exactly one PDF whose content already holds the "%%EOF" trailer. This avoids
        // reading a file that is only partly written.
        waitFor("the PDF", () -> pdfs().length == 1 && pdfs()[0].length() > 0
                && content(pdfs()[0]).contains("%%EOF"));

        String pdf = content(pdfs()[0]);
        assertTrue(pdf.startsWith("%PDF-"));
        // Splitting on a marker gives one more piece than there are matches, hence the minus one.
        // There are three pages and three images: two questions plus the summary.
        assertEquals(3, pdf.split("/Type /Page ").length - 1);
        assertEquals(3, pdf.split("/Subtype /Image").length - 1);

        // The open-ended page: Bob's picture whole, his name under it.
        int from = pdf.indexOf("stream\n", pdf.lastIndexOf("/Subtype /Image")) + 7;
        // ISO-8859-1 maps each char back to exactly one byte, so the JPEG bytes survive the round
        // trip through String.
        byte[] jpeg = pdf.substring(from, pdf.indexOf("\nendstream", from)).getBytes(StandardCharsets.ISO_8859_1);
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The bounds start inverted, so the first red pixel found sets all four of them.
        int left = page.getWidth(), right = -1, top = -1, bottom = -1;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                int p = page.getPixel(x, y);
                // Marks strong red pixels only: Bob's picture, not the page background or the
                // text.
                if (Color.red(p) > 200 && Color.green(p) < 60) {
                    top = top < 0 ? y : top;
                    bottom = y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // A 40x30 picture has a height-to-width ratio of 30/40 = 0.75. A cropped or stretched
        // picture would fall outside the 0.05 tolerance.
        assertEquals(0.75, (bottom - top + 1) / (double) (right - left + 1), 0.05); // 40x30, not cut
        boolean name = false;
        // Any pixel below the picture, within its columns, with red under 150 is counted as the
        // dark text of the name.
        for (int y = bottom + 1; y < page.getHeight(); y++) {
            for (int x = left; x <= right; x++) {
                name |= Color.red(page.getPixel(x, y)) < 150;
            }
        }
        assertTrue("no name under the picture", name);
    }

    @Test
    public void aFileThatIsNotAPollIsRefusedAsDamaged() throws Exception {
        start();
        openVoting();
        // A file with the .db name that is not a database at all.
        File notes = new File(activity.getFilesDir(), "notes.db");
        Files.write(notes.toPath(), "shopping list".getBytes(StandardCharsets.UTF_8));

        openPoll(notes);

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(text(error.findViewById(R.id.dialog_message)).startsWith(activity.getString(R.string.file_is_damaged)));
        assertEquals(View.VISIBLE, voting.findViewById(R.id.voting_open).getVisibility());
        assertEquals(0, ((ListView) voting.findViewById(R.id.voting_sidebar_list)).getAdapter().getCount());
        // The refused file is checked to be byte-for-byte unchanged.
        assertEquals("shopping list", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8)); // left as it was

        // A poll that lost its questions is damaged too, and the poll that is open stays open.
        openPoll(poll);
        // A real poll copied and then stripped of every row in its questions table.
        File empty = new File(activity.getFilesDir(), "empty.db");
        Files.copy(poll.toPath(), empty.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(empty.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("questions", null, null);
        db.close();
        openPoll(empty);
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).startsWith(activity.getString(R.string.file_is_damaged)));
        // quiz.db's two questions are still listed after the second refusal.
        assertEquals(2, ((ListView) voting.findViewById(R.id.voting_sidebar_list)).getAdapter().getCount());
    }

    // ------------------------------------------------------------------ participant (Alice)

    @Test
    public void theParticipantAnswersAChoiceAndAnOpenEndedQuestionWithAnImageAndASecondSubmitAsksFirst() throws Exception {
        // Bob moderates, so Alice sees the participant view.
        join(false);
        openVoting(); // no poll yet
        // With no question received yet, the tile shows a message dialog instead of a
        // VotingDialog, so voting is null here.
        assertEquals(activity.getString(R.string.voting_is_not_started_yet),
                text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)));
        ShadowDialog.getLatestDialog().dismiss();

        standIn.act("vote Bob " + question(0, 3, "Capital of France?"));
        // questionData is filled once the poll has reached Alice's app.
        waitFor("the poll", () -> VotingDialog.questionData != null);
        openVoting();
        assertEquals(5, VotingDialog.getMode());
        assertEquals(View.VISIBLE, voting.findViewById(R.id.voting_student_answer_choice_3).getVisibility());
        // Choice 2 is B, which goes out on the wire as 6, as the assertion below checks.
        voting.findViewById(R.id.voting_student_answer_choice_2).performClick();
        voting.findViewById(R.id.voting_student_submit).performClick();
        JSONObject reply = bob.await("reply");
        JSONObject answer = new JSONObject(reply.getString("answer"));
        assertEquals("Alice", answer.getString("user_name"));
        assertEquals(6, answer.getInt("answer"));

        // A second submit on an answered question asks before it sends again.
        voting.findViewById(R.id.voting_student_submit).performClick();
        Dialog resubmit = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.you_have_answered_this_question_are_you_sure_to_resubmit_your_answer),
                text(resubmit.findViewById(R.id.dialog_message)));
        resubmit.findViewById(R.id.dialog_yes).performClick();
        assertEquals(6, new JSONObject(bob.await("reply").getString("answer")).getInt("answer"));

        // Type 6 is the open-ended type, and question() leaves out "correct" for it.
        standIn.act("vote Bob " + question(1, 6, "Draw a cat"));
        waitFor("the open-ended question", () ->
                voting.findViewById(R.id.voting_student_answer_open_ended).getVisibility() == View.VISIBLE);
        voting.findViewById(R.id.voting_student_answer_open_ended_open).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // 1001 is the image pick, apart from openPoll's 1000 for the poll file.
        assertEquals(1001, pick.requestCode);
        File image = new File(activity.getFilesDir(), "cat.jpg");
        Files.write(image.toPath(), Base64.decode(jpegBase64(Color.BLUE), Base64.DEFAULT));
        // The picked file comes back to the activity as the result of that request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(image.getPath(), text(voting.findViewById(R.id.voting_student_answer_open_ended_path)));
        voting.findViewById(R.id.voting_student_submit).performClick();

        // The image goes to the download server, and Bob only receives the reply_id to fetch it
        // by.
        JSONObject openReply = bob.await("open_reply");
        JSONObject posted = new JSONObject(get("voting/reply?reply_id=" + openReply.getString("reply_id")));
        assertEquals(1, posted.getInt("num"));
        byte[] jpeg = Base64.decode(posted.getString("answer"), Base64.DEFAULT);
        Bitmap received = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A JPEG of the picked image (under Robolectric, MediaStore's getBitmap gives a 100x100 stand-in).
        assertNotNull(received);
        assertEquals(100, received.getWidth());

        // Bob stops the poll: it shows as closed.
        standIn.act("stopvote Bob");
        // Once the poll is stopped, the submit button's text changes to the closed message.
        waitFor("the poll closed", () -> activity.getString(R.string.This_quiz_is_closed)
                .equals(text(voting.findViewById(R.id.voting_student_submit))));
    }

    @Test
    public void theParticipantIsToldWhetherTheAnswerWasCorrect() throws Exception {
        join(false);
        standIn.act("vote Bob " + question(0, 3, "Capital of France?"));
        waitFor("the poll", () -> VotingDialog.questionData != null);
        openVoting();
        voting.findViewById(R.id.voting_student_answer_choice_2).performClick();
        voting.findViewById(R.id.voting_student_submit).performClick();
        bob.await("reply");

        // 6 is the answer Alice just submitted, so her verdict is "correct".
        standIn.act("reveal Bob 6"); // the stand-in moderator reveals B
        waitFor("the verdict", () -> isVerdict(activity.getString(R.string.correct) + "!"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        // Accepting the verdict leaves submit disabled for that question.
        assertFalse(voting.findViewById(R.id.voting_student_submit).isEnabled());

        standIn.act("vote Bob " + question(1, 3, "Capital of Spain?"));
        // The new question is ready only when its id is "q2" and its choices are enabled again.
        waitFor("the next question", () -> "q2".equals(VotingDialog.questionId)
                && voting.findViewById(R.id.voting_student_answer_choice_1).isEnabled());
        voting.findViewById(R.id.voting_student_answer_choice_1).performClick();
        voting.findViewById(R.id.voting_student_submit).performClick();
        bob.await("reply");
        // Reveals C (7) while Alice picked the first choice, so her verdict is "incorrect".
        standIn.act("reveal Bob 7");
        waitFor("the verdict", () -> isVerdict(activity.getString(R.string.incorrect) + "!"));
    }

    @Test
    public void aPollThatArrivesInTheBackgroundIsAnnouncedByANotification() throws Exception {
        join(false);
        // Drains the stops queued earlier, so the check below sees only what resuming stops.
        stoppedServices(); // those stopped when the screen first came to the front
        // Sends the activity to the background before the poll arrives.
        controller.pause().stop();

        standIn.act("vote Bob " + question(0, 3, "Capital of France?"));
        waitFor("the poll", () -> VotingDialog.questionData != null);
        // A poll that arrives while the screen is stopped starts VotingNotificationService.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(VotingNotificationService.class.getName(), service.getComponent().getClassName());

        controller.start().resume();
        // Returning to the front stops that notification service.
        assertTrue(stoppedServices().contains(VotingNotificationService.class.getName()));
    }

    private ArrayList<String> stoppedServices() {
        ArrayList<String> names = new ArrayList<String>();
        // getNextStoppedService returns null once the queue is empty, which ends the loop.
        for (Intent i; (i = shadowOf(activity).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    // ------------------------------------------------------------------ set-up

    @After
    public void tearDown() throws Exception {
        // The sockets close first. The finally block still runs the UI teardown and the static
        // resets if one of those closes throws.
        try {
            if (bob != null) {
                bob.close();
            }
            if (session != null) {
                session.close();
            }
        } finally {
            if (voting != null) {
                voting.dismiss();
            }
            // VotingDialog's static state would otherwise carry into the next test.
            VotingDialog.resetTeacher();
            VotingDialog.clearStudentDataAndMode();
            VotingDialog.clearSubmitAns();
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The session screen, and a poll with a choice question (A-C) and an open-ended one. */
    private void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("username", "Alice");
        intent.putExtra("isFromSkip", false);
        intent.putExtra("isFromLogin", true);
        intent.putExtra("group_name", "");
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        activity = controller.get();
        // The poll file lives in the app's own files folder, which the picker tests also use.
        poll = new File(activity.getFilesDir(), "quiz.db");
        savePoll(poll,
                new Question(1, "Q1", "Capital of France?", "<p>Capital of France?</p>", 3, null, "", 0),
                new Question(2, "Q2", "Draw a cat", "<p>Draw a cat</p>", 6, null, "", null));
    }

    /** Alice joins the stand-in receiver; Bob is there, and one of them is the moderator. */
    private void join(boolean aliceModerates) throws Exception {
        start();
        session = new StandInSession("--user", "Bob");
        standIn = session.standIn;
        final CommTask commTask = session.commTask;
        // The session is ready once at least Alice and Bob are listed and the reported voting
        // version is 3.0 or higher.
        waitFor("the session", () -> commTask.isConnected && commTask.getClientRecord().size() >= 2
                && commTask.getVotingVersion() >= 3.0);
        bob = new Peer(userId("Bob"), "Bob");
        // Waiting until a frame from Alice's id has reached Bob shows she is on the app-system
        // channel before anything is unicast to her.
        waitFor("Alice on the app-system channel", () -> bob.sawFrom(alice()));
        standIn.act(aliceModerates ? "moderator Alice" : "moderator Bob");
        // Both conditions are needed: Alice's host check must match the role, and a host user id
        // must be set.
        waitFor("the moderator", () -> commTask.checkIfIsHost() == aliceModerates && commTask.getHostUser() > 0);
    }

    private int alice() {
        return userId("Alice");
    }

    private int userId(String name) {
        // Each line of the "users" listing starts with the id and then the name. The id of the
        // first line whose second word matches is returned.
        for (String line : standIn.act("users").split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (w.length > 1 && w[1].equals(name)) {
                return Integer.parseInt(w[0]);
            }
        }
        throw new AssertionError("no user " + name);
    }

    /** The main page's voting tile. */
    private void openVoting() {
        GridView tiles = (GridView) activity.findViewById(R.id.gridview_main);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            // The tile is found by its label, and a view for it is taken from the adapter to
            // click.
            if (activity.getString(R.string.voting).equals(tiles.getAdapter().getItem(i))) {
                tiles.getAdapter().getView(i, null, tiles).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A non-VotingDialog result, such as a message dialog, leaves voting null.
        voting = ShadowDialog.getLatestDialog() instanceof VotingDialog ? (VotingDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** The open button, the file picker (its system picker answers with the file) and back. */
    private void openPoll(File file) {
        // The chain: the app starts the third-party picker (request 1000); the picker starts the
        // system picker; that one is answered with the file's URI; the picker's own result is
        // forwarded to the app.
        voting.findViewById(R.id.voting_open).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, pick.requestCode);
        ActivityController<FilePickerActivity> picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup();
        ShadowActivity.IntentForResult system = shadowOf(picker.get()).getNextStartedActivityForResult();
        shadowOf(picker.get()).receiveResult(system.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCorrectAnswer(int radio) {
        voting.findViewById(R.id.voting_question_answer).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ((RadioButton) choose.findViewById(radio)).setChecked(true);
        choose.findViewById(R.id.dialog_yes).performClick();
    }

    private void selectQuestion(int position) {
        ListView questions = (ListView) voting.findViewById(R.id.voting_sidebar_list);
        // A row view is taken from the adapter to deliver the item click at that position.
        questions.performItemClick(questions.getAdapter().getView(position, null, questions), position, 0);
    }

    /** Starts the vote on that question; the receiver's question id comes back before "start". */
    private void startVote(int position) throws Exception {
        selectQuestion(position);
        voting.findViewById(R.id.voting_title_start_toggle).performClick();
        // The receiver's question id reaches the app before "start" reaches Bob. The wait below
        // then makes sure VotingDialog has stored it.
        bob.await("start");
        waitFor("the question id", () -> !VotingDialog.questionId.isEmpty());
    }

    private void stopVote() throws Exception {
        // The second sleep, after the stop, keeps the next tap on the toggle from being ignored.
        Thread.sleep(1100); // the toggle ignores taps within a second of the last one
        voting.findViewById(R.id.voting_title_start_toggle).performClick();
        bob.await("stop");
        Thread.sleep(1100);
    }

    private void menu(int item) throws Exception {
        voting.findViewById(R.id.img_menu).performClick();
        // The menu popup is only reachable through its private field.
        Field f = VotingDialog.class.getDeclaredField("m_menu_window");
        f.setAccessible(true);
        ((PopupWindow) f.get(voting)).getContentView().findViewById(item).performClick();
        // Lets the dialog or pages that the menu item opened be laid out and drawn.
        frames();
    }

    /** A few frames, so that what was added is laid out and drawn. */
    private static void frames() {
        // Five 16 ms steps of main-looper time, about five frames at 60 Hz.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private boolean isVerdict(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checks that the latest dialog is showing and has a title view before its text is
        // compared.
        return d != null && d.isShowing() && d.findViewById(R.id.dialog_title) != null
                && title.equals(text(d.findViewById(R.id.dialog_title)));
    }

    /** A poll file written by VotingDialog's own save. */
    private void savePoll(File file, Question... questions) throws Exception {
        // The list is static, read with get(null). The questions are appended to it before
        // saveFile writes them through a new dialog.
        Field list = VotingDialog.class.getDeclaredField("mQuestionList");
        list.setAccessible(true);
        @SuppressWarnings("unchecked")
        ArrayList<Question> questionList = (ArrayList<Question>) list.get(null);
        for (Question q : questions) {
            questionList.add(q);
        }
        Method save = VotingDialog.class.getDeclaredMethod("saveFile", String.class);
        save.setAccessible(true);
        save.invoke(new VotingDialog(activity), file.getAbsolutePath());
        // The same reset tearDown uses, applied to the state that was only needed for writing the
        // file.
        VotingDialog.resetTeacher();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<ArrayList<Object>> answerList() throws Exception {
        // A static field, so it is read with get(null). Rows added to it end up in the next
        // saveFile.
        Field list = VotingDialog.class.getDeclaredField("mAnswerList");
        list.setAccessible(true);
        return (ArrayList<ArrayList<Object>>) list.get(null);
    }

    /** The answers rows of a poll file, as sender:qid-1:stored answer. */
    private static String answers(File file) {
        ArrayList<String> rows = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT sender_name, qid, answer FROM answers", null)) {
            while (c.moveToNext()) {
                // For example, Bob with qid 1 and answer 7 gives "Bob:0:7".
                rows.add(c.getString(0) + ":" + (c.getInt(1) - 1) + ":" + c.getInt(2));
            }
        } finally {
            db.close();
        }
        // ArrayList's toString gives "[Bob:0:7]", or "[]" when there are no rows.
        return rows.toString();
    }

    private static String question(int num, int type, String subject) {
        // For example, question(0, 3, "X") gives
        // [{"num":0,"title":"Q1","subject":"X","richSubject":"<p>X</p>","type":3,"image":null,"correct":""}].
        return "[{\"num\":" + num + ",\"title\":\"Q" + (num + 1) + "\",\"subject\":\"" + subject
                + "\",\"richSubject\":\"<p>" + subject + "</p>\",\"type\":" + type + ",\"image\":null"
                + (type != 6 ? ",\"correct\":\"\"" : "") + "}]";
    }

    private static Bitmap picture(int color) {
        // The 40x30 size gives the 0.75 height-to-width ratio that the PDF test checks.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static String jpegBase64(int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps line breaks out of the text, which is placed inside JSON strings.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static File[] pdfs() {
        // listFiles returns null while the folder is missing, which is turned into an empty array.
        File[] files = new File(FileExplorerActivity.group_share_folder).listFiles((d, n) -> n.endsWith(".pdf"));
        return files == null ? new File[0] : files;
    }

    private static String content(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            // A read error counts as no content, so waitFor simply tries again.
            return "";
        }
    }

    /**
     * Depth-first, in child order. The search does not go inside a WebView it has found.
     */
    private static ArrayList<WebView> webViews(View v, ArrayList<WebView> found) {
        if (v instanceof WebView) {
            found.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                webViews(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9445/download-server/v1/" + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9445/download-server/v1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper clock by 16 ms and sleeps 50 ms of real time. The 400
        // rounds come to roughly 20 s of sleep.
        for (int i = 0; i < 400; i++) { // about 20 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Bob's app on the receiver's app-system channel (TCP 20194): registered under his user id, it
     * gets what the receiver relays to him and sends his broadcasts and unicasts.
     */
    private static final class Peer implements AutoCloseable {
        private final int id;
        /**
         * Opened at construction, before the constructor body runs, so that body can already send
         * the registration.
         */
        private final Socket socket = new Socket("127.0.0.1", 20194);
        private final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<JSONObject>();
        /**
         * The reader thread adds to this set while the test thread checks it, hence a concurrent
         * set.
         */
        private final java.util.Set<Integer> senders = java.util.concurrent.ConcurrentHashMap.newKeySet();

        Peer(int id, String name) throws Exception {
            this.id = id;
            // The registration payload is the length-prefixed version followed by the
            // length-prefixed name. "1.0" and "Bob" give 2+3+3 = 8 bytes, so 16 bytes with the
            // header.
            byte[] version = "1.0".getBytes(StandardCharsets.UTF_8);
            byte[] user = name.getBytes(StandardCharsets.UTF_8);
            ByteBuffer data = ByteBuffer.allocate(2 + version.length + user.length);
            data.put((byte) version.length).put(version).put((byte) user.length).put(user);
            send(2, 0, 0, data.array());
            Thread reader = new Thread(this::read, "peer-" + name);
            // A daemon thread, so a reader still blocked on the socket does not keep the JVM
            // running.
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    // The 2-byte prefix is the full frame length, prefix included. The rest is
                    // read from index 2 on, so m[2] is the type and m[3] the sender's id.
                    byte[] m = new byte[in.readUnsignedShort()];
                    in.readFully(m, 2, m.length - 2);
                    senders.add((int) m[3]);
                    // Only types 9 and 11 carry JSON after the 8-byte header. For other frames,
                    // only the sender is recorded.
                    if ((m[2] == 9 || m[2] == 11) && m.length > 8) {
                        events.add(new JSONObject(new String(m, 8, m.length - 8, StandardCharsets.UTF_8)));
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }

        boolean sawFrom(int user) {
            return senders.contains(user);
        }

        /** The next relayed event with that "cmd", waiting up to 20 s (the main looper keeps running). */
        JSONObject await(String cmd) throws Exception {
            // Events with another "cmd" are taken off the queue and dropped, so a later await
            // cannot find them.
            for (int i = 0; i < 400; i++) { // about 20 s
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                JSONObject e = events.poll(50, TimeUnit.MILLISECONDS);
                if (e != null && cmd.equals(e.optString("cmd"))) {
                    return e;
                }
            }
            throw new AssertionError("Bob got no " + cmd);
        }

        void unicast(int to, String json) throws Exception {
            // Type 11 with event 2, addressed to a single user id.
            send(11, 2, to, json.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Synchronized so that two frames written from different threads cannot interleave on the
         * socket.
         */
        private synchronized void send(int type, int event, int to, byte[] data) throws Exception {
            ByteBuffer m = ByteBuffer.allocate(8 + data.length);
            // The 8-byte header is the total length, type, sender id, event and recipient id,
            // followed by two zero bytes.
            m.putShort((short) (8 + data.length)).put((byte) type).put((byte) id).put((byte) event).put((byte) to)
                    .put((byte) 0).put((byte) 0).put(data);
            socket.getOutputStream().write(m.array());
            socket.getOutputStream().flush();
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
