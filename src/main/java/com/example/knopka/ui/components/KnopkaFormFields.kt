package com.example.knopka.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.knopka.ui.theme.KnopkaColors

@Composable
fun KnopkaBackButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = KnopkaColors.Foreground)
    }
}

@Composable
fun KnopkaScreenTitle(text: String, modifier: Modifier = Modifier) {
    Text(text = text, modifier = modifier, color = KnopkaColors.Foreground, style = MaterialTheme.typography.headlineSmall)
}

@Composable
fun KnopkaSectionLabel(text: String) {
    Text(text = text, color = KnopkaColors.Muted, style = MaterialTheme.typography.labelLarge)
}

@Composable
private fun knopkaFieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = KnopkaColors.Foreground,
        unfocusedTextColor = KnopkaColors.Foreground,
        focusedContainerColor = KnopkaColors.FieldBackground,
        unfocusedContainerColor = KnopkaColors.FieldBackground,
        focusedBorderColor = KnopkaColors.FieldBorderFocused,
        unfocusedBorderColor = KnopkaColors.FieldBorder,
        focusedLabelColor = KnopkaColors.Foreground,
        unfocusedLabelColor = KnopkaColors.FieldSupporting,
        focusedSupportingTextColor = KnopkaColors.FieldSupporting,
        unfocusedSupportingTextColor = KnopkaColors.FieldSupporting,
        focusedPlaceholderColor = KnopkaColors.FieldSupporting,
        unfocusedPlaceholderColor = KnopkaColors.FieldSupporting,
        errorContainerColor = KnopkaColors.FieldBackground,
        errorBorderColor = KnopkaColors.ActionErrorBorder,
        errorLabelColor = KnopkaColors.ActionErrorText,
        errorSupportingTextColor = KnopkaColors.ActionErrorText,
        errorTextColor = KnopkaColors.Foreground,
    )

@Composable
fun KnopkaTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    supportingText: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(hint) },
        supportingText = supportingText?.let { { Text(it) } },
        keyboardOptions = keyboardOptions,
        singleLine = true,
        colors = knopkaFieldColors(),
    )
}

/** Поле выбора: тап открывает список [options]; [onSelected] получает индекс. */
@Composable
fun KnopkaSelectField(
    label: String,
    selectedLabel: String,
    options: List<String>,
    onSelected: (Int) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = {
                IconButton(onClick = { expanded = true }) {
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = label, tint = KnopkaColors.Foreground)
                }
            },
            colors = knopkaFieldColors(),
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        expanded = false
                        onSelected(index)
                    },
                )
            }
        }
    }
}

/** Многострочное поле Xray JSON; [error] показывается под ним. */
@Composable
fun KnopkaJsonField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp, max = 320.dp),
        label = { Text(label) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        colors = knopkaFieldColors(),
    )
}
