document.getElementById("status").textContent = "login.js loaded";
