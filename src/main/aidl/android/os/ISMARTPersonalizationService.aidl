package android.os;

import android.os.Bundle;

/** The personalization system service: the current user's options. */
interface ISMARTPersonalizationService {
    Bundle getUserOptions();
}
