// Stand-in for the activity of the engine the shipwright core runs; behaviour in standin.EngineActivity.
package com.dishii.soh;

public class MainActivity extends standin.EngineActivity {
}
