package com.example.calorielens.ui
