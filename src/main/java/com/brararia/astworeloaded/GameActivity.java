/*
 * Game activity that takes every behavior from CommonActivity without changes.
 */
package com.brararia.astworeloaded;

import com.brararia.sige.CommonActivity;

public class GameActivity extends CommonActivity {

}
