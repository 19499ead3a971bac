/*
 * Builds icon, 8 dp gap and label content for three buttons. As private RowScope extensions, they
 * only fit a Row-based slot such as a button content lambda. The filled variants draw everything
 * in white, while the outlined one tints its icon and takes its text colour from the theme's
 * TextPrimary.
 */
package com.alvivex.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvivex.R
import com.alvivex.ui.theme.TextPrimary
import com.alvivex.ui.theme.TextSecondary

/** PLACEHOLDER: the real PayPal account is not in the code; put it here before a release. */
private const val PAYPAL_ACCOUNT = "paypal-account@example.com"

/** PLACEHOLDER: the real PayPal link is not in the code; put it here before a release. */
private const val PAYPAL_LINK = "https://www.paypal.com/paypalme/example"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutBottomSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(stringResource(R.string.about_title), color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            AboutSection(R.string.about_how_it_works_title, R.string.about_how_it_works_desc)
            AboutSection(R.string.about_coffee_title, R.string.about_coffee_desc)
            Button(
                onClick = { openPaypal(context) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0070BA))
            ) { PaypalButtonContent() }
            Button(
                onClick = { copyAccount(context) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151))
            ) { CopyAccountButtonContent() }
            AboutSection(R.string.about_freeware_title, R.string.about_freeware_desc)
            OutlinedButton(onClick = { openPaypal(context) }, modifier = Modifier.fillMaxWidth()) {
                OutlinedPaypalButtonContent()
            }
            AboutSection(R.string.about_privacy_title, R.string.about_privacy_desc)
        }
    }
}

@Composable
private fun AboutSection(title: Int, description: Int) {
    Text(stringResource(title), color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Text(stringResource(description), color = TextSecondary, fontSize = 13.sp)
}

private fun openPaypal(context: Context) {
    // Without a browser there is nothing to open, and the tap does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PAYPAL_LINK))) }
}

private fun copyAccount(context: Context) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("PayPal", PAYPAL_ACCOUNT))
    Toast.makeText(context, R.string.about_account_copied, Toast.LENGTH_SHORT).show()
}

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
    Text(stringResource(R.string.about_paypal_button), color = TextPrimary, fontSize = 14.sp)
}

@Composable
private fun RowScope.PaypalButtonContent() {
    Icon(Icons.Filled.Payment, contentDescription = null, tint = Color.White)
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.about_paypal_button), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
