window.brasproNativo = true;
