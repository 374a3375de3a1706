package kr.co.belrator.lib.cast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened while media plays on a cast device (from the cast notification and from
 * PlayerControlFragment); leaving it returns to PlayerControlFragment.onActivityResult, which takes
 * playback back.
 */
public class ExpandedControlsActivity extends AppCompatActivity {
}
