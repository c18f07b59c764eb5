package net.fennora.carman.speech;

import androidx.fragment.app.Fragment;

/** The voice page over the map. */
public class SpeechFragment extends Fragment {
}
