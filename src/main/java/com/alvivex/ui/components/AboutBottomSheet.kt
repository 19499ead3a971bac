/*
 * Builds icon, 8 dp gap and label content for three buttons. As private RowScope extensions, they
 * only fit a Row-based slot such as a button content lambda. The filled variants draw everything
 * in white, while the outlined one tints its icon and takes its text colour from the theme's
 * textPrimary.
 */
package com.alvivex.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvivex.R
import com.alvivex.ui.theme.textPrimary

@Composable
private fun RowScope.CopyAccountButtonContent() {
    // A null contentDescription leaves the icon decorative, so only the label text is announced.
    Icon(Icons.Filled.ContentCopy, contentDescription = null, tint = Color.White)
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.about_copy_account), color = Color.White, fontSize = 14.sp)
}

@Composable
private fun RowScope.OutlinedPaypalButtonContent() {
    // Shares its label resource with PaypalButtonContent, so changing that string changes both
    // buttons.
    Icon(Icons.Filled.Payment, contentDescription = null, tint = Color(0xFF00F2FE))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.about_paypal_button), color = textPrimary, fontSize = 14.sp)
}

@Composable
private fun RowScope.PaypalButtonContent() {
    Icon(Icons.Filled.Payment, contentDescription = null, tint = Color.White)
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.about_paypal_button), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
