<!DOCTYPE html>
<#-- The submission form: its fields are the parameters that RunsResource reads. -->
<html>
<head>
  <meta charset="UTF-8">
  <title>VerifierCloud - submit a run</title>
</head>
<body>
<h1>Submit a run</h1>
<p><a href="${paths.help}">Help</a> | <a href="${paths.masterSummary}">VerifierCloud status</a></p>
<#-- empty fields are left out, so the server uses its defaults for them -->
<form method="post" action="${paths.runs}" enctype="multipart/form-data"
      onsubmit="for (var e of this.elements) { if (e.name &amp;&amp; e.value === '') e.disabled = true; }">
  <p>Program (programText):<br>
    <input type="file" name="programText"><br>
    or as text:<br>
    <textarea name="programText" rows="12" cols="80"></textarea></p>
  <p>Specification text (specificationText):<br><textarea name="specificationText" rows="4" cols="80"></textarea></p>
  <p>Property text (propertyText):<br><textarea name="propertyText" rows="2" cols="80"></textarea></p>
  <p>Error witness (errorWitnessText):<br><textarea name="errorWitnessText" rows="2" cols="80"></textarea></p>
  <table>
    <tr><td>Configuration</td><td><input name="configuration"></td></tr>
    <tr><td>Specification</td><td><input name="specification"></td></tr>
    <tr><td>Option (key=value)</td><td><input name="option"></td></tr>
    <tr><td>Pre defined limitations</td><td><input name="limitations"></td></tr>
    <tr><td>Time limitation in s (${defaultLimit.time})</td>
      <td><input name="timeLimitation" value="${defaultLimit.time.toSeconds()?c}"></td></tr>
    <tr><td>Memory limitation in B (${defaultLimit.memory})</td>
      <td><input name="memoryLimitation" value="${defaultLimit.memory.toByte()?c}"></td></tr>
    <tr><td>Cores</td><td><input name="coreLimitation" value="${defaultLimit.cores?c}"></td></tr>
    <tr><td>CPU model</td><td><input name="cpuModel"></td></tr>
    <tr><td>Maximum heap size</td><td><input name="heap"></td></tr>
    <tr><td>Disable Java assertions</td><td><input type="checkbox" name="disableJavaAssertions" value="true"></td></tr>
    <tr><td>Revision</td><td><input name="revision" value="HEAD"></td></tr>
    <tr><td>Svn branch</td><td><input name="svnBranch" value="trunk"></td></tr>
    <tr><td>Svn tag</td><td><input name="svnTag"></td></tr>
  </table>
  <p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
