// Stand-in for the activity of the engine the twoship core runs; behaviour in standin.EngineActivity.
package com.prilevex.mm;

public class MainActivity extends standin.EngineActivity {
}
