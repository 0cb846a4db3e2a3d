#version 450

layout(std140) uniform EditorParams {
    // Display x, y, width, height, in pixels.
    vec4 Display;
};

layout(location = 0) in vec2 Position;
layout(location = 1) in vec2 UV;
layout(location = 2) in vec4 Color;

layout(location = 0) out vec2 vUV;
layout(location = 1) out vec4 vColor;

void main() {
    vec2 ndc = (Position - Display.xy) / Display.zw * 2.0 - 1.0;
    // ImGui counts y downwards.
    gl_Position = vec4(ndc.x, -ndc.y, 0.0, 1.0);
    vUV = UV;
    vColor = Color;
}
