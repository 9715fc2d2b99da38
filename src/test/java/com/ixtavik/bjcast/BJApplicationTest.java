package com.ixtavik.bjcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ixtavik.bjcast.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import engine.BJCastEngine;
import engine.DlnaEngine;
import host.ProgramStart;

@RunWith(RobolectricTestRunner.class)
public class BJApplicationTest {

    /** Two cast modules fail to start: one dialog on the screen in front, the second failure as a new line. */
    @Test
    public void initErrorsShowOneDialogWithALineEach() throws Exception {
        BJCastEngine.setInitError(-2);
        DlnaEngine.setInitError(-7);
        ProgramStart.launch();
        ProgramStart.run(2);

        DialogFragment dialog = (DialogFragment) ((FragmentActivity) ProgramStart.front())
                .getSupportFragmentManager().findFragmentByTag("BJDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("\u521d\u59cb\u5316\u5931\u8d25", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("BjCast\u4e0d\u53ef\u7528: -2\nDlna\u4e0d\u53ef\u7528: -7",
                ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString());

        // the process ends behind another screen and the screen is made again from its saved
        // state: the restored fragment, without its dialog, goes
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(ProgramStart.front(), saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        ProgramStart.run(1);
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("BJDialog"));
    }
}
