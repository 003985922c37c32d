/*
 * Declares an activity that adds nothing and inherits all its behavior from BruceActivity.
 */
package com.renlanix.pocketsat3;

import com.renlanix.bruce.BruceActivity;

public class PocketSat3 extends BruceActivity {
}
