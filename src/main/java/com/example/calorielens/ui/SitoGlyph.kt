/*
 * Lists the fixed set of icon kinds UI code can request, covering navigation, capture, device and
 * diary actions.
 */
package com.example.calorielens.ui

enum class SitoGlyph {
    Back, Close, More, Settings, Camera, CameraOff, Mic, Search, Gallery, Plus, Home, Calendar, Book, Person, Chevron, Edit, Trash, Battery, Bluetooth, Bell, Shield, Download, Pendant, Check, Alert, Play, Spark, Grid, LinkOff, Sliders, Flash, Rotate, Minus, Target, Lock, Barcode, Utensils
}
