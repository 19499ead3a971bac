/*
 * Draws a full-screen splash: a dark Box centres a column of logo, app name, literal subtitle and
 * spinning progress indicator, while a credit line stays pinned to the bottom edge. The
 * AnimatedVisibilityScope receiver restricts calls to an AnimatedVisibility content block, and the
 * body reads nothing from that scope.
 */
package com.alvivex.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvivex.R
import com.alvivex.ui.theme.TextSecondary

@Composable
fun AnimatedVisibilityScope.SplashContent() {
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF12151E)), contentAlignment = Alignment.Center) {
        // The vertical gaps are 16 dp after the 180 dp logo, 4 dp between title and subtitle, and
        // 32 dp before the 28 dp spinner.
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.ic_app_logo),
                contentDescription  = null,
                modifier            = Modifier.size(180.dp)
            )
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.app_name), color = Color(0xFF00F2FE),
                fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // A literal, not a string resource, so it shows unchanged in every locale.
            Text("Car Parking Finder", color = TextSecondary,
                fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(32.dp))
            // No progress value is passed, so the indicator is indeterminate and spins for as long
            // as the splash stays in composition.
            CircularProgressIndicator(
                modifier    = Modifier.size(28.dp),
                color       = Color(0xFF00F2FE),
                strokeWidth = 3.dp
            )
        }
        // A second Box child, aligned independently of the centred Column, so it stays at the
        // bottom with 28 dp clearance however tall the column grows.
        Text("design by Example Studio",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp),
            color = Color(0xFF6B7280), fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
